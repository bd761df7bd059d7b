/*
 * Builds the medium home-screen widget's RemoteViews from values cached in a private
 * SharedPreferences file, and holds small helpers for the HTTP exchange that feeds it.
 * createRemoteViewsUsingTrend reads difference, velocity, balance, total, trend and hasTrend and
 * picks a layout: a bare one when deviceTrust is false, otherwise a neutral, red or green one. It
 * then fills the spend meter, balance label, date labels and up to two transaction rows. Those
 * rows come from the cached "transactions" JSON, whose "result" array is read one entry at a time.
 * Money and date text follow string resources for currency, symbol, precision and locale, read
 * through getCurrencyFormat, getSuffixNum and getLocale.
 */
package com.selterix.moven;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.Tracker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovenWidgetHelper {
	/**
	 * Name of the private preferences file that processTransactions and
	 * createRemoteViewsUsingTrend read the cached widget data from.
	 */
	private static final String MOVEN_PREFERENCES = "com.selterix.moven.prefs";

	/**
	 * Stores the x-balance header as "balance" and commits it. A missing header, the text
	 * "undefined" or any other non-numeric header stores Float.MIN_VALUE, which
	 * formatBalanceLabel treats as "no balance" and hides the label.
	 */
	public static void setBalance(HttpURLConnection conn, SharedPreferences.Editor editor) {
		String hdrField = conn.getHeaderField("x-balance");
		if (hdrField != null && !hdrField.equals("undefined")) {
			try {
				float balance = new Float(hdrField).floatValue();
				editor.putFloat("balance", balance);
			} catch (NumberFormatException e) {
				editor.putFloat("balance", Float.MIN_VALUE);
			}
		} else {
			editor.putFloat("balance", Float.MIN_VALUE);
		}

		// commit writes synchronously, so a widget built right after this call reads the new
		// balance.
		editor.commit();
	}

	/**
	 * Writes the JSON body as UTF-8 bytes and closes the stream. The connection must allow output
	 * before this is called, because HttpURLConnection.getOutputStream throws otherwise.
	 */
	public static void sendRequest(JSONObject body, HttpURLConnection conn) throws IOException {
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.write(body.toString().getBytes("UTF-8"));
		wr.flush();
		wr.close();
	}

	public static void addCustomDimensionsToTracker(Tracker tracker) {
		HashMap<String, String> customDimensions = new HashMap<String, String>();
		for (Map.Entry<String, String> pair : customDimensions.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();

			// Each key must be a decimal custom-dimension index, because Integer.parseInt throws
			// NumberFormatException on anything else.
			tracker.set(Fields.customDimension(Integer.parseInt(key)), value);
		}
	}

	/**
	 * Maps a category name to its icon by exact, case-sensitive comparison. Any unmatched name,
	 * including "" or "dining out", falls through to no_cat, and a null category throws
	 * NullPointerException.
	 */
	public static int getCategoryIcon(String category) {
		return category.equals("Shopping") ? R.drawable.shopping : category.equals("Groceries") ? R.drawable.grocery : category.equals("Home") ? R.drawable.home : category.equals("Dining Out") ? R.drawable.dining
				: category.equals("Entertainment") ? R.drawable.entertainment : category.equals("Travel") ? R.drawable.travel : category.equals("Cash") ? R.drawable.cash : category.equals("Fees") ? R.drawable.fees
				: category.equals("Transportation") ? R.drawable.transportation : category.equals("Health") ? R.drawable.health : category.equals("Education") ? R.drawable.education
				: category.equals("Utilities") ? R.drawable.utilities : category.equals("Savings") ? R.drawable.savings : category.equals("Income") ? R.drawable.income : category.equals("Taxes") ? R.drawable.taxes
				: category.equals("Business Expenses") ? R.drawable.business : category.equals("Donations") ? R.drawable.donation : category.equals("Account Transfers") ? R.drawable.cat_transfer : category.equals("Payments") ? R.drawable.payments
				: category.equals("Gifts") ? R.drawable.gift : category.equals("Investments") ? R.drawable.investments : category.equals("Category Split") ? R.drawable.split : R.drawable.no_cat;
	}

	/**
	 * Chooses the spend-meter frame. No trend shows frame 00, and spending over the trend shows
	 * frame 47. Otherwise the frame number is velocity × 37 truncated: velocity 0.5 gives 18.5, so
	 * the drawable looked up is "m_18_hdpi".
	 */
	public static void setSpendMeterView(RemoteViews views, Boolean hasTrend, float velocity, float trend, float total, Context context) {
		if (hasTrend) {
			if (total > trend) {
				views.setInt(R.id.spendMeterImage, "setBackgroundResource", R.drawable.m_47_hdpi);
			} else {
				Float frame = velocity * 37;
				int intValue = frame.intValue();
				// getIdentifier returns 0 when no drawable has the built name, so the name must
				// match an existing frame resource exactly.
				int imageResource = context.getResources().getIdentifier("m_" + intValue + "_hdpi", "drawable", context.getPackageName());
				views.setInt(R.id.spendMeterImage, "setBackgroundResource", imageResource);
			}
		} else {
			views.setInt(R.id.spendMeterImage, "setBackgroundResource", R.drawable.m_00_hdpi);
		}
	}

	public static void setCalendarImage(RemoteViews views, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// With a minimum of one day, the partial week holding the 1st counts as week 1, so weeks
		// run from 1 up to 5 or 6.
		calendar.setMinimalDaysInFirstWeek(1);
		int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
		switch (weekOfMonth) {
			case 1:
				views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk1);
				break;
			case 2:
				views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk2);
				break;
			case 3:
				views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk3);
				break;
			case 4:
				views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk4);
				break;
			// Weeks 5 and 6 have no image of their own and reuse the week-4 image.
			default:
				views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk4);
				break;
		}
	}

	/**
	 * Joins every part after the vendor (index 0) into a location string, dropping double spaces
	 * and skipping empty parts. The second-to-last part gets a comma. ["ACME", "SPRINGFIELD",
	 * "IL"] gives "SPRINGFIELD, IL " with a trailing space, and a one-element array gives "".
	 */
	@NonNull
	public static String parseVendorLocation(String[] parsedStr) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i < parsedStr.length; i++) {
			String line = parsedStr[i].replace("  ", "");
			if (line.length() > 0) {
				if (i + 1 == parsedStr.length - 1) {
					builder.append(line + ", ");
				} else {
					builder.append(line + " ");
				}
			}
		}
		return builder.toString();
	}

	public static void formatBalanceLabel(float bal, RemoteViews views, Context context) {
		// Float.MIN_VALUE is the "no balance" sentinel that setBalance stores and
		// createRemoteViewsUsingTrend uses as its default.
		if (bal == Float.MIN_VALUE) {
			views.setViewVisibility(R.id.tvMovenBalanceandLbl, View.GONE);
		} else {
			NumberFormat nf = getCurrencyFormat(context);
			String rawBalanceText = nf.format(bal);
			// Treats the last two characters as the cents and drops the one before them, the
			// decimal separator. "$1,234.56" becomes "$1,234" followed by a raised, smaller "56".
			Spanned balanceText = Html.fromHtml(rawBalanceText.substring(0, rawBalanceText.length() - 3) + "<sup><small>" + rawBalanceText.substring(rawBalanceText.length() - 2) + "</small></sup>");
			views.setTextViewText(R.id.tvMovenBalanceandLbl, balanceText);
		}
	}

	/**
	 * Every label is formatted from the same Date, so the header date, the month in "spent so
	 * far", the update time and the calendar week image all agree.
	 */
	public static void formatDateLabels(Context context, RemoteViews views) {
		Date date = new Date();
		Locale l = getLocale(context);
		SimpleDateFormat formatter = new SimpleDateFormat("MMM", l);
		CharSequence currentDate = formatter.format(date);
		SimpleDateFormat titleDate = new SimpleDateFormat("EEE, MMM d", l);
		StringBuilder sb = new StringBuilder(context.getResources().getString(R.string.WIDGET_SPENT_SO_FAR));
		sb.append(currentDate.toString().toUpperCase());

		DateFormat sdfl = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, l);
		String dateString = sdfl.format(date);

		views.setTextViewText(R.id.date_textView, titleDate.format(date));
		views.setTextViewText(R.id.tvCurrentMonth, sb.toString());
		views.setTextViewText(R.id.tvUpdateTime, dateString);
		setCalendarImage(views, date);
	}

	/**
	 * Row-specific view ids are passed in, so the same code fills either transaction row. An empty
	 * location hides the location view. The icon is chosen from the untranslated category, while
	 * the translated one is shown as text.
	 */
	public static void formatTransactionRow(Context context, RemoteViews views, String location, String amountAndVendorString, String category, String dateString, PendingIntent categoryIntent, int amountSpentRow, int locationRow, int categoryImageViewRow, int categoryRow, int dateRow) {
		int categoryResource = getCategoryIcon(category);
		String translatedCategory = MovenNotifier.translateCategory(context, category);

		views.setTextViewText(amountSpentRow, amountAndVendorString);
		if (!location.isEmpty()) {
			views.setViewVisibility(locationRow, View.VISIBLE);
			views.setTextViewText(locationRow, location);
		}
		else {
			views.setViewVisibility(locationRow, View.GONE);
		}
		views.setImageViewResource(categoryImageViewRow, categoryResource);
		views.setOnClickPendingIntent(categoryImageViewRow, categoryIntent);
		views.setTextViewText(categoryRow, translatedCategory);
		views.setTextViewText(dateRow, dateString);
	}

	public static PendingIntent getPendingIntentForTransaction(Context context, String category, String transactionId) {
		Intent catIntent = new Intent(context, Moven.class);
		catIntent.setAction(Intent.ACTION_VIEW);
		catIntent.addCategory(Intent.CATEGORY_INFO);
		// SINGLE_TOP with CLEAR_TOP brings an existing Moven activity to the front and clears what
		// sits above it, instead of stacking a new copy. NEW_TASK is needed because the intent
		// starts from outside an activity.
		catIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		catIntent.putExtra("TransactionId", transactionId);
		catIntent.putExtra("Category", category);
		catIntent.putExtra("isExternal", true);
		// The request code comes from the transaction id, so each row gets its own PendingIntent
		// with its own extras rather than sharing one.
		return PendingIntent.getActivity(context, transactionId.hashCode(), catIntent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Each field stays "" when its key is missing or null. A JSONException, such as the entry not
	 * being an object, leaves the remaining fields at "". A non-null "split" overrides the tag
	 * with the localized split category name.
	 */
	public static void setTransactionRow(Context context, RemoteViews views, JSONArray transArray, int row) {
		Locale l = getLocale(context);
		NumberFormat currencyFormat = getCurrencyFormat(context);

		JSONObject trans;
		String amount = "";
		String category = "";
		String transactionId = "";
		String dateString = "";
		String rawDateString = "";
		String description = "";

		try {
			trans = transArray.getJSONObject(row);
			Log.d("MovenWidgetMed", trans.toString());
			if (trans.has("tag") && !trans.isNull("tag")) {
				category = trans.getString("tag");
			}
			if (trans.has("split") && !trans.isNull("split")) {
				category = context.getResources().getString(R.string.SPLIT_CATEGORY);
			}

			if (trans.has("id") && !trans.isNull("id")) {
				transactionId = trans.get("id").toString();
			}

			if (trans.has("date") && !trans.isNull("date")) {
				rawDateString = trans.getString("date");
			}

			if (trans.has("description") && !trans.isNull("description")) {
				description = trans.getString("description");
			}

			if (trans.has("amount") && !trans.isNull("amount")) {
				Double amtDouble = trans.optDouble("amount", 0);
				// Formats the exact amount, without K/M suffixes, using the configured precision:
				// 12.5 with precision 2 gives "12.50" plus the symbol.
				amount = getSuffixNum(context, amtDouble, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Only UTC timestamps with milliseconds and a literal Z parse. Any other shape, or the
			// "" default, throws ParseException and leaves the date label empty.
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", l);
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date utcDate = utcFormat.parse(rawDateString);
			dateString = DateFormat.getDateInstance(DateFormat.SHORT, l).format(utcDate);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// The description separates vendor and location with double spaces: "ACME  SPRINGFIELD
		// IL" gives vendor "ACME" and location "SPRINGFIELD, IL ". An empty description gives
		// vendor "" and location "".
		String[] parsedStr = description.split("  ");
		String vendor = parsedStr[0].trim();
		String location = parseVendorLocation(parsedStr);
		String amountAndVendorString = amount + " " + vendor;

		PendingIntent categoryIntent = getPendingIntentForTransaction(context, category, transactionId);

		// Only indexes 0 and 1 have views. Any other row builds its intent but writes nothing.
		switch (row) {
			case 0:
				formatTransactionRow(context, views, location, amountAndVendorString, category, dateString, categoryIntent, R.id.tvAmountSpentRow1, R.id.tvTransactionLocationRow1, R.id.categoryImageViewRow1, R.id.tvCategoryRow1,
						R.id.tvDateRow1);
				break;
			case 1:
				formatTransactionRow(context, views, location, amountAndVendorString, category, dateString, categoryIntent, R.id.tvAmountSpentRow2, R.id.tvTransactionLocationRow2, R.id.categoryImageViewRow2, R.id.tvCategoryRow2,
						R.id.tvDateRow2);
				break;
		}
	}

	/**
	 * Fills at most two rows from the "result" array, then hides those left unfilled. If the JSON
	 * fails to parse, both rows are hidden.
	 */
	protected static void setupTransactionsForViews(Context context, RemoteViews views, String jsonString) {
		try {
			JSONObject reader = new JSONObject(jsonString);
			JSONArray transArray = reader.getJSONArray("result");
			int totalDisplayed = 0;

			for (int i = 0; i < transArray.length() && i < 2; i++) {
				setTransactionRow(context, views, transArray, i);
				totalDisplayed = i + 1;
			}
			hideTransactionsRows(views, totalDisplayed);
		} catch (JSONException e) {
			e.printStackTrace();
			views.setViewVisibility(R.id.ReceiptRow1, View.GONE);
			views.setViewVisibility(R.id.ReceiptRow2, View.GONE);
		}
	}

	/**
	 * Counts up from the number of filled rows to 2, hiding each row it passes. With 0, both rows
	 * are hidden; with 1, only row 2; with 2, none.
	 */
	protected static void hideTransactionsRows(RemoteViews views, int totalDisplayed) {
		if (totalDisplayed < 2) {
			while (totalDisplayed < 2) {
				totalDisplayed++;
				switch (totalDisplayed) {
					case 1:
						views.setViewVisibility(R.id.ReceiptRow1, View.GONE);
						break;
					case 2:
						views.setViewVisibility(R.id.ReceiptRow2, View.GONE);
						break;
				}
			}
		}
	}

	/**
	 * The "" default makes the JSONObject constructor throw, leaving both references null, so both
	 * rows are hidden. Otherwise both rows are made visible first, and setupTransactionsForViews
	 * then hides any that have no entry.
	 */
	protected static void processTransactions(Context context, RemoteViews views) {
		SharedPreferences prefs = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
		String transactions = prefs.getString("transactions", "");
		JSONObject resultObject = null;
		JSONArray transArray = null;

		try {
			resultObject = new JSONObject(transactions);
			transArray = resultObject.getJSONArray("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (resultObject != null && transArray != null && transArray.length() > 0) {
			views.setViewVisibility(R.id.ReceiptRow1, View.VISIBLE);
			views.setViewVisibility(R.id.ReceiptRow2, View.VISIBLE);
			setupTransactionsForViews(context, views, transactions);
		}
		else {
			views.setViewVisibility(R.id.ReceiptRow1, View.GONE);
			views.setViewVisibility(R.id.ReceiptRow2, View.GONE);
		}
	}

	/**
	 * Missing preferences default to 0, with hasTrend and deviceTrust false and the balance at its
	 * sentinel. When deviceTrust is false, only the bare layout is returned. Otherwise the layout
	 * is chosen first, because every later setter targets view ids inside it.
	 */
	@NonNull
	public static RemoteViews createRemoteViewsUsingTrend(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
		float difference = sharedPreferences.getFloat("difference", 0);
		float velocity = sharedPreferences.getFloat("velocity", 0);
		float bal = sharedPreferences.getFloat("balance", Float.MIN_VALUE);
		float total = sharedPreferences.getFloat("total", 0);
		float trend = sharedPreferences.getFloat("trend", 0);
		Boolean hasTrend = sharedPreferences.getBoolean("hasTrend", false);

		/* see if the user has a device trust */
		Boolean deviceTrustEnabled = sharedPreferences.getBoolean("deviceTrust", false);
		RemoteViews views;

		if (!deviceTrustEnabled) {
			views = new RemoteViews(context.getPackageName(), R.layout.moven_no_device_trust_med);
		} else {

			views = getRemoteViewsBasedOnTrend(context, difference, velocity, total, hasTrend);
			setSpendMeterView(views, hasTrend, velocity, trend, total, context);

			formatBalanceLabel(bal, views, context);
			formatDateLabels(context, views);
			processTransactions(context, views);
		}
		return views;
	}

	/**
	 * Without a trend, it shows the "currently tracking" layout. A velocity above 1 picks the red
	 * "above typical" layout, and any other velocity, including exactly 1, picks the green one.
	 * Both show the absolute difference rounded with a suffix, and every layout gets the rounded
	 * monthly total.
	 */
	@NonNull
	protected static RemoteViews getRemoteViewsBasedOnTrend(Context context, float difference, float velocity, float total, Boolean hasTrend) {
		NumberFormat nf = getCurrencyFormat(context);
		nf.setMaximumFractionDigits(0);
		RemoteViews views;

		if (!hasTrend) {
			views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_new);
			views.setTextViewText(R.id.tvCurrentlySpending, context.getResources().getString(R.string.WIDGET_CURRENTLY_TRACKING));
		} else {
			if (velocity > 1.) {
				views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_red);
				views.setTextViewText(R.id.tvAboveSpendingText, context.getResources().getString(R.string.WIDGET_ABOVE_TYPICAL_SPENDING));
				views.setTextViewText(R.id.typicalSpendingAmount, getSuffixNum(context, Math.abs(difference), true));
			} else {

				views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_green);
				views.setTextViewText(R.id.tvBelowSpendingText, context.getResources().getString(R.string.WIDGET_BELOW_TYPICAL_SPENDING));
				views.setTextViewText(R.id.typicalSpendingAmount, getSuffixNum(context, Math.abs(difference), true));
			}
		}
		views.setTextViewText(R.id.tvUpdated, context.getResources().getString(R.string.WIDGET_UPDATED));
		views.setTextViewText(R.id.tvRecentTransactions, context.getResources().getString(R.string.WIDGET_RECENT_TRANSACTIONS));
		views.setTextViewText(R.id.tvCurrentMonthAmount, getSuffixNum(context, total, true));
		return views;
	}

	/**
	 * Pairs the currency code from resources with the resource locale. Currency.getInstance throws
	 * IllegalArgumentException for an unknown code. A new instance is built on every call, so
	 * callers can change it freely.
	 */
	static NumberFormat getCurrencyFormat(Context context) {
		Currency currencyCode = Currency.getInstance(context.getResources().getString(R.string.MONEY_FORMAT_CURRENCY));
		NumberFormat snf = NumberFormat.getCurrencyInstance(getLocale(context));
		snf.setCurrency(currencyCode);
		return snf;
	}

	/**
	 * Builds money text from resources rather than from the Currency. With suffixes enabled,
	 * isRounded set and num of at least 1000, 25,600 becomes 25.6, the integer formatter
	 * (HALF_EVEN) turns it into "26", and the K suffix is added. Negative amounts are never
	 * suffixed. The symbol goes in front only when the format resource is "%s%v".
	 */
	public static String getSuffixNum(Context context, double num, boolean isRounded) {
		String useSuffix = context.getResources().getString(R.string.MONEY_FORMAT_USE_SUFFIX);
		String suffix;
		String symbol = context.getResources().getString(R.string.MONEY_FORMAT_SYMBOL);
		boolean isSymbolFirst = context.getResources().getString(R.string.MONEY_FORMAT_FORMAT).equals("%s%v");
		int precision = Integer.parseInt(context.getResources().getString(R.string.MONEY_FORMAT_PRECISION));
		NumberFormat nf;

		Log.d("getSuffixNum: useSuffix", useSuffix);

		if (!useSuffix.equals("0") && isRounded && !(num < 1000)) {
			if (num >= 1e6) {
				num = num / 1e6;
				suffix = context.getResources().getString(R.string.MONEY_FORMAT_M_SUFFIX);
			} else {
				num = num / 1e3;
				suffix = context.getResources().getString(R.string.MONEY_FORMAT_K_SUFFIX);
			}
		} else {
			suffix = "";
		}

		if (isRounded || precision == 0) {
			nf = NumberFormat.getIntegerInstance(getLocale(context));
		} else {
			nf = NumberFormat.getInstance(getLocale(context));
			nf.setMaximumFractionDigits(precision);
			nf.setMinimumFractionDigits(precision);
		}

		String numStr = nf.format(num);
		return isSymbolFirst ? symbol + numStr + suffix : numStr + suffix + symbol;
	}

	/**
	 * DATE_FORMAT_LOCALE must look like "en-US". A value without "-" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Locale getLocale(Context context) {
		String[] localeParts = context.getResources().getString(R.string.DATE_FORMAT_LOCALE).split("-");
		return new Locale(localeParts[0], localeParts[1]);
	}

}
