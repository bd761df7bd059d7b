/*
 * Turns push payloads delivered in a Bundle into Android notifications and, for transactions, can
 * report the device location for a transaction to a server. sendNotification loads the saved
 * language and dispatches on notificationType. Transactions go either straight to
 * sendTxnNotification or through processLocationAndNotification, which asks for one network
 * location fix and blocks the thread in Looper.loop. The other types share sendPushNotification
 * with different icons. saveLocation runs verifyDeviceGuid on a new thread, which refreshes the
 * stored auth token and then calls postTransactionUpdate. All paths read the context, the location
 * fields and one shared preferences file.
 */
package com.selterix.moven;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class MovenNotifier implements MovenNotifierInterface {
    public static final String TAG = "MovenNotifier";

    /**
     * Named after MovenPushNotificationIntentService rather than this class, so its records appear
     * under that logger name.
     */
    private static final Logger logger = Logger.getLogger(MovenPushNotificationIntentService.class.getName());
    protected Context context;
    /**
     * Set once in the constructor to the network provider and used for every single-update request
     * in processLocationAndNotification.
     */
    String locationProvider;
    /**
     * Replaced with a new listener on each processLocationAndNotification call; the listener is
     * given this notifier and the location manager.
     */
    protected LocationListener locationListener;
    protected LocationManager locationManager;
    /**
     * Transaction notifications pair this id with the transaction id as a tag, so each transaction
     * gets its own slot. Other pushes use the id without a tag, so each new one replaces the
     * previous untagged push.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Both builders put their notification in this group and also mark it as the group summary.
     */
    public static final String GROUP_MOVEN_NOTIFICATIONS = "group_moven_notifications";

    public MovenNotifier(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        locationProvider = LocationManager.NETWORK_PROVIDER;
    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes it. For example, the text He
     * said "hi" becomes "He said \"hi\"", ready to splice into hand-built JSON as a string value.
     */
    public String escapeJson(String s) {
        return JSONObject.quote(s);
    }

    /**
     * Looks up a localized label through a string resource whose name is derived from the
     * category. For example, "Dining Out" gives the key "CATEGORY.DINING_OUT". toUpperCase uses
     * the default locale. When no resource matches (id 0), the key itself is returned rather than
     * the original text. A null category is returned unchanged.
     */
    static String translateCategory(Context context, String category) {
        if (category != null) {
            String key = "CATEGORY." + category.toUpperCase().replace(' ', '_');
            int id = context.getResources().getIdentifier(
                    key, "string", context.getPackageName());
            if (id == 0)
                category = key;
            else
                category = context.getResources().getString(id);
        }
        return category;
    }

    /**
     * Return a resource id for the specified category
     */
    public int getCategoryIcon(String category) {
        // Matching is exact and case-sensitive against the English names, so a translated or
        // differently cased category falls through to no_cat. category must not be null, since
        // equals is called on it.
        return  category.equals("Shopping")           ? R.drawable.shopping :
                category.equals("Groceries")          ? R.drawable.grocery :
                category.equals("Home")               ? R.drawable.home :
                category.equals("Dining Out")         ? R.drawable.dining :
                category.equals("Entertainment")      ? R.drawable.entertainment :
                category.equals("Travel")             ? R.drawable.travel :
                category.equals("Cash")               ? R.drawable.cash :
                category.equals("Fees")               ? R.drawable.fees :

                category.equals("Transportation")     ? R.drawable.transportation :
                category.equals("Health")             ? R.drawable.health :
                category.equals("Education")          ? R.drawable.education :
                category.equals("Utilities")          ? R.drawable.utilities :
                category.equals("Savings")            ? R.drawable.savings :
                category.equals("Income")             ? R.drawable.income :
                category.equals("Taxes")              ? R.drawable.taxes :
                category.equals("Business Expenses")  ? R.drawable.business :
                category.equals("Donations")          ? R.drawable.donation :
                category.equals("Account Transfers")  ? R.drawable.cat_transfer :
                category.equals("Payments")           ? R.drawable.payments : //TODO: should we keep this?
                category.equals("Gifts")              ? R.drawable.gift :
                // add more categories here
                R.drawable.no_cat;
    }

    /**
     * Entry point for every incoming push. A null extras does nothing. partnerBranchEnabled is
     * unboxed for transactions, so it must be non-null when notificationType is "transaction".
     */
    public void sendNotification(Bundle extras, Boolean partnerBranchEnabled) {
        if (extras != null) {
            // Load the saved language preference before building any notification text.
            if (context != null) {
                // The language is read from the same preferences file that the network calls use.
                // It defaults to an empty string when nothing has been saved.
                SharedPreferences settings = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                if(settings != null) {
                    String saveLanguage = settings.getString("language", "");
                    Moven.loadLanguage(context, saveLanguage);
                }
            }

            // The string comparisons are written with the literal first, so a missing
            // notificationType is simply treated as unknown.
            String notifyType = extras.getString("notificationType");
            if(logger!=null) {
                logger.info("sendNotification: " + notifyType);
            }
            if ("transaction".equals(notifyType)) {
                // When enabled, the location lookup is skipped and the receipt is shown at once.
                // Otherwise the notification waits for a location fix.
                if (partnerBranchEnabled) {
                    sendTxnNotification(extras);
                } else {
                    processLocationAndNotification(extras);
                }
            } else if ("righttime".equals(notifyType)) {
                sendRightTimeNotification(extras);
            } else if ("generic".equals(notifyType)) {
                sendGenericNotification(extras);
            } else if ("aggregation".equals(notifyType)) {
                sendAggregationNotification(extras);
            } else {
                // Unknown types are only logged; nothing is shown.
                if(logger!=null) {
                    logger.info("Unknown notification type");
                }
            }
        }
    }

    public Boolean isPartnerBranchEnabled() {
        // Comes from a boolean resource, so the value is fixed per build rather than per user.
        return context.getResources().getBoolean(R.bool.partner_branch_enabled);
    }

    public void executeLooper() {
        // Processes this thread's message queue and does not return until the Looper is quit. The
        // thread must already have called Looper.prepare, or loop throws a RuntimeException.
        Looper.loop();
    }

    /**
     * Only this path waits for a location before notifying. Everything after the request runs
     * through the listener's callbacks.
     */
    public void processLocationAndNotification(Bundle extras) {
        try{
            locationListener = new MovenLocationListener(extras, this, locationManager);
            // A null looper makes the callback arrive on the calling thread's Looper. That is why
            // executeLooper must run next: without pumping the queue, the listener would never be
            // called on a worker thread.
            locationManager.requestSingleUpdate(locationProvider, locationListener, null);

            // Blocks here until this thread's Looper is quit, so the caller of sendNotification is
            // held up for the whole wait.
            executeLooper();

        } catch (SecurityException se) {
            //GPS permission not allowed by the user, so the notification goes out without coordinates.
            sendTxnNotification(extras);
        }
    }

    /**
     * Expects "txn" as JSON with "i" (id), "c" (category) and either "af" (a preformatted amount)
     * or "a" (a number), and "p" as JSON with optional "v" and "a". Malformed JSON or a missing
     * required key is printed and no notification is shown.
     */
    public void sendTxnNotification(Bundle extras) {
        //Extract Extra fields from Bundle and prepare for Intent.
        JSONObject jsonTxn;
        try {
            jsonTxn = new JSONObject(extras.getString("txn"));
            String txnId = jsonTxn.getString("i");
            String subject = extras.getString("message");
            JSONObject jsonPulse =  new JSONObject(extras.getString("p"));
            // The rebuilt payload travels with the notification's tap intent so the app can reopen
            // the transaction.
            String jsonResponseString = parseBundle(extras);
            String merchantName = formatMerchantName(subject);
            String transactionCategory = jsonTxn.getString("c");
            String transactionAmount;
            if (jsonTxn.has("af")) {
                // A preformatted amount is used verbatim, with no sign change.
                transactionAmount = jsonTxn.getString("af");
            } else {
                // amount with a minus sign (accounting semantics)
                double am = -1 * Double.parseDouble(jsonTxn.getString("a"));
                // The formatting uses the default locale. For example, "a" = "12.5" gives am =
                // -12.5 and the text "$-12.50".
                transactionAmount = String.format("$%.2f", am );
            }
            Double spendingVelocity, averageSpending;
            // Either value may be absent. A null velocity or a null average later selects the
            // neutral icon and background.
            if (jsonPulse.has("v")) {
                spendingVelocity = Double.parseDouble(jsonPulse.getString("v"));
            } else {
                spendingVelocity = null;
            }
            if (jsonPulse.has("a")) {
                averageSpending = Double.parseDouble(jsonPulse.getString("a"));
            } else {
                averageSpending = null;
            }

            if(txnId != null){
                // The category is passed twice: once raw for the icon and the change-category
                // intent, and once to be translated for display.
                generateNotification(txnId, transactionCategory, transactionAmount, merchantName, jsonResponseString, transactionCategory, averageSpending, spendingVelocity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveLocation(final String transactionId, final Double latitude, final Double longitude) {
        // Each call starts its own thread so the network calls run off the caller. The caller
        // returns immediately and is not told of the result.
        Thread t = new Thread(new Runnable() {

            public void run() {
                verifyDeviceGuid(context, transactionId, latitude, longitude);
            }
        });
        t.start();
    }

    @Nullable
    private String formatMerchantName(String subject) {
        String[] subjectParts;
        if (subject == null) {
            subjectParts = new String[]{};
        } else {
            // Splits only on runs of exactly four spaces.
            subjectParts = subject.split("    ");
        }
        String merchantName = subject;
        // Fewer than two parts keeps the whole subject. For example, "Coffee Bar    $4.50" gives
        // "Coffee Bar", but "Coffee Bar    " splits to one part, because trailing empties are
        // dropped, and is returned whole with its spaces. A null subject stays null, hence
        // @Nullable.
        if(subjectParts.length >= 2) {
            merchantName = subjectParts[0];
        }
        return merchantName;
    }

    private String parseBundle(Bundle extras) {
        String jsonResponseString;
        // Coordinates are added only when both keys exist. getDouble yields 0.0 for a key that
        // holds a non-double value.
        if(extras.containsKey("latitude") && extras.containsKey("longitude")){
            // Only the message is escaped; "txn" and "p" are inserted raw, so they must already be
            // valid JSON text or the result will not parse.
            jsonResponseString = "{\"message\":" + escapeJson(extras.getString("message")) + "," +
                    "\"txn\":" + extras.getString("txn") + "," +
                    "\"p\":" + extras.getString("p") + "," +
                    " \"notificationType\": "+"\"transaction\","+
                    "\"latitude\":" + extras.getDouble("latitude") + "," +
                    "\"longitude\":" + extras.getDouble("longitude") + "}";
        }else{
            jsonResponseString = "{\"message\":" + escapeJson(extras.getString("message")) + "," +
                    "\"txn\":" + extras.getString("txn") + "," +
                    "\"p\":" + extras.getString("p") + "," +
                    " \"notificationType\": "+"\"transaction\"}";
        }
        return jsonResponseString;
    }

    /**
     * Builds the receipt text from resource templates, then hands everything to buildNotification.
     * The short template becomes the collapsed content text and the long one the expanded text.
     */
    protected void generateNotification(String txnId, String category, String transactionAmount, String merchantName, String jsonResponseString, String transactionCategory, Double averageSpending, Double spendingVelocity) {

        Log.v(TAG, "Generating notification");
        // The title is the app name followed by a suffix, greyed out below across its full length.
        String titleString = context.getResources().getString(R.string.app_name) +
                context.getResources().getString(R.string.receipt_title_suffix);

        SpannableString titleSpannable = new SpannableString(titleString);
        titleSpannable.setSpan(new ForegroundColorSpan(Color.GRAY),  0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The trend is keyed on the average being present; the average's value itself is not used
        // further here.
        boolean hasTrend = averageSpending != null;

        // The icon and the wearable background use the same velocity threshold, so they always
        // agree.
        int phoneNotifSmallIcon = getPhoneNotifSmallIcon(spendingVelocity, hasTrend);
        Bitmap backgroundImage = getNotificationBackgroundBitmap(spendingVelocity, hasTrend);

        SpannableString styledAmount = new SpannableString(transactionAmount);
        // The amount is bold across its whole length and is inserted into both templates.
        styledAmount.setSpan(new StyleSpan(Typeface.BOLD), 0, transactionAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TODO: should we add the category icon here?
        String translatedCategory = translateCategory(context, transactionCategory);
        SpannableString styledCategory = new SpannableString(translatedCategory);
        // Category text is tinted with this teal, which differs slightly from the notification
        // accent color set in buildNotification.
        int movenBlue = Color.rgb(0,137,155);
        styledCategory.setSpan(new ForegroundColorSpan(movenBlue), 0, translatedCategory.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // SpannableStringBuilder.replace copies the spans of the inserted value, so the same
        // styled amount and category can be reused in both templates.
        SpannableStringBuilder bigSB = new SpannableStringBuilder(
                context.getResources().getString(R.string.receipt_long_text));
        styledMacroExpand(bigSB, "amount", styledAmount);
        styledMacroExpand(bigSB, "merchant", merchantName);
        styledMacroExpand(bigSB, "category", styledCategory);
        SpannableStringBuilder smallSB = new SpannableStringBuilder(
                context.getResources().getString(R.string.receipt_short_text));
        styledMacroExpand(smallSB, "amount", styledAmount);
        styledMacroExpand(smallSB, "merchant", merchantName);
        styledMacroExpand(smallSB, "category", styledCategory);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(titleSpannable)
                .bigText(bigSB);

        buildNotification(txnId, category, jsonResponseString, phoneNotifSmallIcon, backgroundImage, titleSpannable, smallSB, bigStyle);
    }

    /**
     * Replace a '{{macro}}' in ssb with a corresponding value.
     *
     * It ought to be an error if the macro isn't found in ssb, but it's not useful to
     * throw an exception, because that could mean a previously installed user could get stuck seeing
     * no transaction push notifications, because of a server-side bug that was created after they
     * installed. (if we messed up a macro, at least they'll get the category icon to fix that txn
     * category)
     */
    private void styledMacroExpand(SpannableStringBuilder ssb, String macro, CharSequence value) {
        // A null value still fills the slot, as the literal "(null)", so the template keeps its
        // shape.
        if (value == null) {
            Log.v(TAG, "Value is null for macro '" + macro + "'");
            value = "(null)";
        }
        // Only the first occurrence is replaced; any later repeat of the same macro stays in the
        // text.
        int start = ssb.toString().indexOf("{{" + macro + "}}");
        if (start == -1) {
            // soft failure -- for the reasons described above
            Log.v(TAG, "Macro '" + macro + "' not found in string '" + ssb.toString() + "'");
            // A missing macro appends the value at the end, so the information still appears, just
            // out of place.
            ssb.append(value);
        } else {
            // For example, macro "amount" has length 6, so end = start + 10, spanning exactly
            // "{{amount}}".
            int end = start + 4 + macro.length();  // 4 = len("{{" + "}}")
            ssb.replace(start, end, value);
        }
    }

    private CharSequence getBigStyleContent(String merchantName, SpannableString spentSpannable, SpannableString merchantSpannable, SpannableString categorySpannable) {
        CharSequence bigStyleContentCharSequence;
        // The null check is on merchantName, but the text inserted is merchantSpannable. Callers
        // must pass both consistently.
        if (merchantName == null) {
            // For example, "$-4.50", "Coffee" and "Dining" give three lines: amount, merchant and
            // category. Without a merchant there are two.
            bigStyleContentCharSequence = TextUtils.concat(spentSpannable, new SpannableString("\n"), categorySpannable);
        } else {
            bigStyleContentCharSequence = TextUtils.concat(spentSpannable, new SpannableString("\n"), merchantSpannable, new SpannableString("\n"), categorySpannable);
        }
        return bigStyleContentCharSequence;
    }

    private CharSequence getContentText(String merchantName, SpannableString spentSpannable, SpannableString merchantSpannable, SpannableString categorySpannable) {
        CharSequence contentTextCharSequence;
        if (merchantName == null) {
            // For example, "$-4.50", "Coffee" and "Dining" give "$-4.50 Coffee on Dining". Without
            // a merchant the result is "$-4.50 on Dining".
            contentTextCharSequence = TextUtils.concat(spentSpannable, new SpannableString(" on "), categorySpannable);
        } else {
            contentTextCharSequence = TextUtils.concat(spentSpannable, new SpannableString(" "), merchantSpannable,new SpannableString(" on "), categorySpannable);
        }
        return contentTextCharSequence;
    }

    private int getPhoneNotifSmallIcon(Double spendingVelocity, boolean hasTrend) {
        int phoneNotifSmallIcon;
        if(hasTrend && spendingVelocity != null){
            // Velocity above 1 counts as over budget. Exactly 1.0 and below select notif_below.
            // Without a trend, notif_none is used.
            if(spendingVelocity > 1){
                phoneNotifSmallIcon = R.drawable.notif_above;
            }else{
                phoneNotifSmallIcon = R.drawable.notif_below;
            }
        }else{
            phoneNotifSmallIcon = R.drawable.notif_none;
        }
        return phoneNotifSmallIcon;
    }

    private Bitmap getNotificationBackgroundBitmap(Double spendingVelocity, boolean hasTrend) {
        Bitmap backgroundImage;
        if(hasTrend && spendingVelocity != null){
            // Same rule as the icon: 1.5 gives the over background, and 1.0 gives the green one.
            if(spendingVelocity > 1){
                backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_background_over);
            }else{
                backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_background_green);
            }
        }else{
            backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_background_new);
        }
        return backgroundImage;
    }

    private void buildNotification(String txnId, String category, String jsonResponseString, int phoneNotifSmallIcon, Bitmap backgroundImage, SpannableString titleSpannable, CharSequence contentTextCharSequence, NotificationCompat.BigTextStyle bigStyle) {

        try {
            // Any exception in here is printed and swallowed at the end, so a failure means no
            // notification rather than a crash.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            System.out.println("NOTIF: " + jsonResponseString);
            Intent appIntent = new Intent(context, Moven.class);
            appIntent.setAction(Intent.ACTION_MAIN);
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // with SINGLE_TOP reuses an existing top instance, which then receives the intent as a
            // new intent.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("NotificationId", txnId);
            appIntent.putExtra("Notification", jsonResponseString);

            Intent catIntent = new Intent(context, Moven.class);
            // The action and category differ from appIntent's, so the two PendingIntents stay
            // distinct even if both get the same millisecond request code. PendingIntent matching
            // ignores extras but compares action and categories.
            catIntent.setAction(Intent.ACTION_VIEW);
            catIntent.addCategory(Intent.CATEGORY_INFO);
            catIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            catIntent.putExtra("TransactionId", txnId);
            catIntent.putExtra("Category", category);
            catIntent.putExtra("isExternal", false);

            // A fresh request code per notification keeps the pending intents apart.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, (int) System.currentTimeMillis(), appIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                                    | PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent categoryIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), catIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The trend icon is decoded as the large bitmap; push_small_icon is the status-bar
            // icon.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), phoneNotifSmallIcon);
            NotificationCompat.Builder mainNotificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setDefaults(Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.push_small_icon)
                            .setLargeIcon(largeIcon)
                            .setColor(Color.rgb(0, 136, 187))
                            .setContentTitle(titleSpannable)
                            .setContentText(contentTextCharSequence)
                            .setStyle(bigStyle)
                            .setContentIntent(contentIntent)
                            .setOnlyAlertOnce(true)
                            .setGroup(GROUP_MOVEN_NOTIFICATIONS)
                            .setGroupSummary(true)
                            .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.receipt));


            // The wearable extender sets a page background on watches. The action button opens the
            // change-category screen, using the category's icon.
            Notification twoPageNotif = mainNotificationBuilder.extend(new NotificationCompat.WearableExtender()
                .setBackground(backgroundImage))
                .addAction(getCategoryIcon(category), context.getResources().getString(R.string.receipt_change_category), categoryIntent)
                .build();

            // The tag is the transaction id, so a second push for the same transaction replaces
            // its notification while other transactions stay listed.
            mNotificationManager.notify(txnId, NOTIFICATION_ID, twoPageNotif);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Send generic notification
     * @param extras
     */
    public void sendGenericNotification(Bundle extras) {
        // Generic and aggregation pushes differ only in their large icon; both use the same chime.
        sendPushNotification(extras, R.drawable.message, R.raw.righttime);
    }

    /**
     * Incoming notification
     * @param extras
     */
    public void sendAggregationNotification(Bundle extras) {
        sendPushNotification(extras, R.drawable.aggalert, R.raw.righttime);
    }

    /**
     * Incoming notification
     * @param extras
     */
    public void sendRightTimeNotification(Bundle extras) {
        // Only the exact string "true" counts; a missing key or "TRUE" is false.
        boolean hasSpike = "true".equals(extras.getString("spike"));
        boolean isLearning = "true".equals(extras.getString("learning"));
        boolean otherTxnOnly = "true".equals(extras.getString("otherTxnOnly"));

        int pushIcon;

        // Learning or other-only outranks a spike. For example, spike "true" with learning "true"
        // still selects calnone.
        if (isLearning || otherTxnOnly) {
            pushIcon = R.drawable.calnone;
        } else if (hasSpike) {
            pushIcon = R.drawable.calover;
        } else {
            pushIcon = R.drawable.calunder;
        }

        sendPushNotification(extras, pushIcon, R.raw.righttime);
    }


    /**
     * Send push notification.
     * @param extras
     */
    public void sendPushNotification(Bundle extras, int largeIcon, int chime) {
        logger.info("send notification: " + extras.getString("notificationType"));
        logger.info(extras.toString());

        String message;
        try {
            // The body comes from the "alert" field of the "aps" JSON. If it is missing or
            // invalid, the method returns and nothing is shown.
            JSONObject apsJson = new JSONObject(extras.getString("aps"));
            message = apsJson.getString("alert");
        }
        catch (JSONException e) {
            logger.warning(e.getMessage());
            return;
        }
        // "msg" must be present, because its length is used to span the title below.
        String title = extras.getString("msg");

        logger.info("title: " + title);
        logger.info("message: " + message);

        SpannableString titleSpannable = new SpannableString(title);
        titleSpannable.setSpan(new ForegroundColorSpan(Color.GRAY),  0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(titleSpannable)
                .bigText(message);
        // If building the JSON fails, jsonStr stays null and the intent carries a null
        // Notification extra.
        String jsonStr = null;
        try {
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("title", title);
            jsonMsg.put("message", message);
            jsonMsg.put("notificationType", extras.getString("notificationType"));

            // toString(2) pretty-prints with a two-space indent; the value is only carried to the
            // app and logged.
            jsonStr = jsonMsg.toString(2);
            logger.info("jsonStr for appIntent:");
            logger.info(jsonStr);
        }
        catch (JSONException e) {
            logger.warning(e.getMessage());
        }

        Intent appIntent = new Intent(context, Moven.class);
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.putExtra("Notification", jsonStr);
        // Being good citizens here. Really we should have a more extensible way
        // to signal how actionable this notification is.
        appIntent.putExtra("NotificationId", '0');

        PendingIntent contentIntent =
                PendingIntent.getActivity(context, (int) System.currentTimeMillis(), appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                                | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIconRes = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        NotificationCompat.Builder mainNotificationBuilder =
                new NotificationCompat.Builder(context)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.push_small_icon)
                        .setLargeIcon(largeIconRes)
                        .setColor(Color.rgb(0, 136, 187))
                        .setContentTitle(titleSpannable)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setStyle(bigStyle)
                        .setOnlyAlertOnce(true)
                        .setGroup(GROUP_MOVEN_NOTIFICATIONS)
                        .setGroupSummary(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + chime));

        // Phones and watches
        Notification notification = mainNotificationBuilder.build();

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No tag is given, so every push of these types shares one slot and replaces the last.
        nm.notify(NOTIFICATION_ID, notification);
    }

    public void verifyDeviceGuid(final Context context, final String transactionId, final Double latitude, final Double longitude) {
        // Without a connected active network, nothing is sent and only the thread's Looper, if
        // any, is quit.
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        InputStream input = null;
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                SharedPreferences settings;
                String saveRootURL, saveAuthToken, saveDeviceId, saveDeviceToken, saveVersion;
                settings = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                // Every stored credential is kept encrypted under the same key alias and decrypted
                // before use.
                saveRootURL = settings.getString("rootURL", "https://app.example");
                saveAuthToken = settings.getString("authToken", "");
                saveDeviceId = settings.getString("deviceId", "");
                saveDeviceToken = settings.getString("deviceToken", "");
                saveVersion = settings.getString("version", "");

                KeyStoreManager keyStoreManager = new KeyStoreManager(context);

                String saveDeviceIdDecrypted, saveAuthTokenDecrypted, saveDeviceTokenDecrypted;

                saveDeviceIdDecrypted = keyStoreManager.decryptString("MovenDeviceTrust", saveDeviceId);
                saveAuthTokenDecrypted = keyStoreManager.decryptString("MovenDeviceTrust", saveAuthToken);
                saveDeviceTokenDecrypted = keyStoreManager.decryptString("MovenDeviceTrust", saveDeviceToken);

                JSONObject bodyJSON = new JSONObject();
                // The body carries only the decrypted device token; the device id and auth token
                // go in headers.
                bodyJSON.put("devicetoken", saveDeviceTokenDecrypted);

                URL url;

                // An empty decrypted device id means the device is not set up, so neither request
                // is made.
                if(!saveDeviceIdDecrypted.isEmpty()) {
                    saveRootURL = saveRootURL.concat("/auth/verifydeviceguid");
                    url = new URL(saveRootURL);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("deviceid", saveDeviceIdDecrypted);
                    conn.setRequestProperty("auth-token", saveAuthTokenDecrypted);

                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "*/*");

                    conn.setRequestProperty("x-moven-channel","widget");
                    conn.setRequestProperty("x-moven-appversion",saveVersion);
                    conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                    conn.setRequestProperty("x-moven-appos","android");
                    // The length is taken from the same JSON text that is written below; on
                    // Android the default charset is UTF-8, matching the bytes sent.
                    conn.setRequestProperty("Content-Length", Integer.toString(bodyJSON.toString().getBytes().length));


                    conn.setDoInput(true);
                    // Starts the query
                    conn.setDoOutput(true);

                    // getOutputStream already opens the connection, so the later connect call has
                    // no further effect.
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(bodyJSON.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    conn.connect();

                    // The status is not inspected. For codes of 400 and above, getInputStream
                    // throws an IOException, which lands in the catch below, so the token is kept
                    // and no location is posted.
                    conn.getResponseCode();

                    input = conn.getInputStream();

                    SharedPreferences.Editor editor = settings.edit();

                    String contentAsString = readIt(input, conn.getContentLength());
                    JSONObject jsonResp = new JSONObject(contentAsString);
                    // A missing "auth_token" throws a JSONException, so nothing is saved and the
                    // location post is skipped.
                    String newAuthToken = jsonResp.getString("auth_token");
                    String saveAuthTokenEncrypted = keyStoreManager.encryptString("MovenDeviceTrust", newAuthToken);
                    editor.putString("authToken", saveAuthTokenEncrypted);
                    // The token is written before postTransactionUpdate reads "authToken" back
                    // from the same preferences, so the location post uses the refreshed token.
                    editor.commit();

                    // Runs on this same thread, so the location post happens only after a
                    // successful token refresh.
                    postTransactionUpdate(context, transactionId, latitude, longitude);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed here because readIt does not close it.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If close fails, the Looper is quit here; a thread with no Looper gets
                        // null and skips this.
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) {
                            myLooper.quit();
                        }
                    }
                }
            }
        } else {
            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                myLooper.quit();
            }
        }
    }

    /**
     * Sends transactionId, latitude and longitude to the location endpoint. A null coordinate is
     * left out of the body, since JSONObject.put with a null value removes the key. Only the
     * status is awaited; the response body is never read, and the connection is then released.
     */
    public void postTransactionUpdate(final Context context, final String transactionId, final Double latitude, final Double longitude) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        InputStream input = null;
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                SharedPreferences settings;
                String saveRootURL, saveAuthToken, saveDeviceId, saveVersion;
                settings = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                saveRootURL = settings.getString("rootURL", "https://app.example");
                saveAuthToken = settings.getString("authToken", "");
                saveDeviceId = settings.getString("deviceId", "");
                saveVersion = settings.getString("version", "");

                KeyStoreManager keyStoreManager = new KeyStoreManager(context);

                String saveDeviceIdDecrypted, saveAuthTokenDecrypted;

                saveDeviceIdDecrypted = keyStoreManager.decryptString("MovenDeviceTrust", saveDeviceId);
                saveAuthTokenDecrypted = keyStoreManager.decryptString("MovenDeviceTrust", saveAuthToken);

                JSONObject bodyJSON = new JSONObject();
                // A null transaction id is also left out, by the same JSONObject.put rule as the
                // coordinates.
                bodyJSON.put("transactionId", transactionId);
                bodyJSON.put("latitude", latitude);
                bodyJSON.put("longitude", longitude);

                URL url;

                if(!saveDeviceIdDecrypted.isEmpty()) {
                    // Same root URL, headers and credentials as the token refresh, with a
                    // different path.
                    saveRootURL = saveRootURL.concat("/pay/account/transaction/location");
                    url = new URL(saveRootURL);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("deviceid", saveDeviceIdDecrypted);
                    conn.setRequestProperty("auth-token", saveAuthTokenDecrypted);

                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "*/*");

                    conn.setRequestProperty("x-moven-channel", "widget");
                    conn.setRequestProperty("x-moven-appversion", saveVersion);
                    conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                    conn.setRequestProperty("x-moven-appos", "android");
                    conn.setRequestProperty("Content-Length", Integer.toString(bodyJSON.toString().getBytes().length));


                    conn.setDoInput(true);
                    // Starts the query
                    conn.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(bodyJSON.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    conn.connect();

                    // Waits for the status only, then releases the connection and ends the
                    // thread's message loop if it has one.
                    conn.getResponseCode();
                    conn.disconnect();
                    Looper myLooper = Looper.myLooper();
                    if (myLooper != null) {
                        myLooper.quit();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) {
                            myLooper.quit();
                        }
                    }
                }
            }
        } else {
            // Without a connection, the location is dropped and only the Looper is quit.
            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                myLooper.quit();
            }
        }
    }

    // Turn a stream into a string
    // Reads an InputStream and converts it to a String.
    public static String readIt(InputStream stream, int len){
        StringBuilder sb = new StringBuilder();

        try {
            // The reader wraps the caller's stream and is not closed here; the caller owns closing
            // the stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String inputStr;
            while ((inputStr = reader.readLine()) != null)
                sb.append(inputStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
