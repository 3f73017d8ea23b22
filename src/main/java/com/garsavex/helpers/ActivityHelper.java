/*
 * Builds the Intents this app uses to open its own web view screens, external apps (store,
 * browser, mail, SMS, dialer, camera, gallery, settings) and help or feedback channels, and holds
 * a few small Activity utilities for orientation locking and transitions. No state of its own is
 * kept: every method is static and reads shared app singletons (DeviceInfo, LanguageManager,
 * AppState's server config, UserAccountManager, ApiManager, AbTestConfig) when it is called. Help
 * and feedback first decide between e-mail and a help-center web page. E-mail goes through
 * createEmailIntent; the web page goes through getZenDeskIntent and then createExternalUrlIntent.
 * The web view factories share string extra keys such as webview_url, webview_title and the
 * replace-string needle and replacement pair.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.EssentialsWebViewActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityHelper {

    /**
     * Private because every member is static, so no instance is ever needed.
     */
    private ActivityHelper() { }

    @NonNull
    public static Intent createCoverflowIntent(IActivity activity, Guide selectedGuide) {
        // The location id is read only for the debug log; GuideStartActivity.newIntent builds the
        // intent itself from the guide.
        int selectedGuideLocationId = selectedGuide.getLocationId();
        TwLog.d(ActivityHelper.class, "DDEBUG: coverflow - selected guide to open: " + selectedGuideLocationId);
        Intent i = GuideStartActivity.newIntent(selectedGuide, activity.getActivity());

        // open coverflow and home as root (no alternate back activity)
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return i;
    }

    @NonNull
    public static Intent createPlayStoreIntent(Context ctx) {
        // Defaults to this app's own id, so the result opens this app's store page.
        return createPlayStoreIntent(ctx, "com.garsavex");
    }

    @NonNull
    public static Intent createPlayStoreIntent(Context ctx, String appId) {
        // The app id is appended to the app-link resource with no separator, so the resource text
        // must end exactly where the id belongs.
        Intent intent = createExternalUrlIntent(ctx.getString(R.string.app_store_app_link) + appId);

        // resolveActivity returns null when no installed activity handles the link. The web-link
        // resource, again with the id appended, is then returned without a second check.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            // play store app not found, let's try a web link
            intent = createExternalUrlIntent(ctx.getString(R.string.app_store_web_link) + appId);
        }

        return intent;
    }

    @NonNull
    public static Intent createWebViewUrlIntent(Context context, String url, String title, boolean useExternalBrowser) {
        // This is an explicit intent to this app's WebViewActivity. webview_url and webview_title
        // are the same keys the other web view factories in this class use.
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("webview_url", url);
        i.putExtra("webview_title", title);
        i.putExtra("KEY_USE_EXTERNAL_BROWSER", useExternalBrowser);
        return i;
    }

    @NonNull
    public static Intent createAboutUsIntent(Context ctx) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // The about page is loaded from the same host as API requests, so it follows whichever
        // server ApiManager currently targets.
        URL serverUrl = ApiManager.getInstance().getApiRequestServerUrl();

        String urlSuffix = ctx.getResources().getString(R.string.network_aboutus_url_suffix);
        String currentAppLanguage = LanguageManager.getInstance().getAppLanguage().getKey();
        // The suffix resource is a format string filled with the language key. If the suffix were
        // "/about/%s" and the key k, the path would be "/about/k".
        String aboutUsUrl = String.format(urlSuffix, currentAppLanguage);
        String url = "http://" + serverUrl.getHost() + aboutUsUrl;
        TwLog.d(ActivityHelper.class, "about us page url " + url);

        String title = ctx.getResources().getString(R.string.about_dialog_title);

        Intent aboutUsIntent = createWebViewUrlIntent(ctx, url, title, true);

        // A URL containing "devel" puts a DEVEL marker before the "<br/>" in the second format
        // argument; otherwise that argument starts with "<br/>".
        String test = url.contains("devel") ? "DEVEL" : "";
        // about_dialog_text takes two arguments: the version followed by the billing method on a
        // new line, and the marker plus the device id line. Because the checked text is the
        // literal "release", the suffix is empty and the version reads "6.13.5 (219)". A null
        // DeviceInfo gives the text "null" after the label, not an exception.
        String aboutText = ctx.getString(R.string.about_dialog_text, "6.13.5 (219)" + (
                "release".toLowerCase().contains("release") ? "" : " release") +
                "\n" + BillingFactory.getBillingMethod(ctx).toString(), test + "<br/>" +
                ctx.getString(R.string.constant_label_id) + ": " + (deviceInfo != null ? deviceInfo.getUaHash() : null));

        // The placeholder resource and the replacement text travel as extras next to the URL; the
        // page itself still comes from the URL.
        aboutUsIntent.putExtra("webview_replace_string_needle", ctx.getResources().getString(R.string
          .page_version_number_placeholder));
        aboutUsIntent.putExtra("webview_replace_string_replacement", aboutText);

        return aboutUsIntent;
    }

    @NonNull
    public static Intent createTermsAndConditionsIntent(Context ctx) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        String currentAppLanguage = LanguageManager.getInstance().getAppLanguage().getKey();
        // Unlike the about page, this URL comes entirely from a resource formatted with the
        // language key, so it does not follow the API server host.
        String url = ctx.getResources().getString(R.string.terms_and_conditions_url, currentAppLanguage);
        TwLog.d(ActivityHelper.class, "terms and conditions page url " + url);

        String title = ctx.getResources().getString(R.string.about_dialog_title);

        // Reuses the about dialog title and the same version and device-id replacement extras as
        // createAboutUsIntent. The second format argument has no DEVEL marker and no leading
        // "<br/>".
        Intent aboutUsIntent = createWebViewUrlIntent(ctx, url, title, true);

        String aboutText = ctx.getString(R.string.about_dialog_text, "6.13.5 (219)" + (
                "release".toLowerCase().contains("release") ? "" : " release") +
                "\n" + BillingFactory.getBillingMethod(ctx).toString(), ctx.getString(R.string.constant_label_id)
                + ": " + (deviceInfo != null ? deviceInfo.getUaHash() : null));

        aboutUsIntent.putExtra("webview_replace_string_needle", ctx.getResources().getString(R.string
          .page_version_number_placeholder));
        aboutUsIntent.putExtra("webview_replace_string_replacement", aboutText);

        return aboutUsIntent;
    }

    @NonNull
    public static Intent createWebViewResoruceHtmlIntent(Context context, @RawRes int htmlResourceId, String title) {

        Intent i = new Intent(context, WebViewActivity.class);
        // Only a raw resource id and a title are set here. No webview_url is added, so the page
        // content comes from the bundled HTML file.
        i.putExtra("webview_resource_html", htmlResourceId);
        i.putExtra("webview_title", title);

        return i;
    }

    @NonNull
    public static Intent createWebViewContentIntent(Context context, String content, String title) {

        Intent i = new Intent(context, WebViewActivity.class);
        // Supplies ready HTML content instead of a URL or a resource.
        i.putExtra("webview_content", content);
        i.putExtra("webview_title", title);

        return i;
    }

    @NonNull
    public static Intent createEssentialsContentIntent(Context context, String content, String title, int cutoffLength) {

        // Targets EssentialsWebViewActivity instead of WebViewActivity, with the same content and
        // title keys plus cutoff_length passed through unchanged.
        Intent i = new Intent(context, EssentialsWebViewActivity.class);
        i.putExtra("webview_content", content);
        i.putExtra("webview_title", title);
        i.putExtra("cutoff_length", cutoffLength);

        return i;
    }

    @NonNull
    public static Intent createWhatsNewIntent(Context ctx, Language appLanguage) {

        Intent intent = new Intent(ctx, WebViewActivity.class);

        // The language key fills the single format argument of the page URL resource.
        String pageUrl = ctx.getResources().getString(R.string.whats_new_page_url, appLanguage.getKey());
        intent.putExtra("webview_url", pageUrl);
        intent.putExtra("KEY_USE_EXTERNAL_BROWSER", true);

        // version number replace
        intent.putExtra("webview_replace_string_needle", "<!--CURRENT_APP_VERSION-->");
        // The replacement ends with two "<br/>" tags, so the version label is followed by a blank
        // line in the page.
        String newString = ctx.getString(R.string.whats_new_version_label, "6.13.5 (219)" +
                ("release".toLowerCase().contains("release") ? "" : " release") +
                "<br/><br/>");
        intent.putExtra("webview_replace_string_replacement", newString);

        return intent;
    }

    @NonNull
    public static Intent createEmailIntent(Context ctx, String toAddress, String subject, String text) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // Because the type is text/html, the body goes through HtmlCompat.fromHtml with flag 0
        // (legacy mode) and is sent as styled text. A null toAddress only skips EXTRA_EMAIL.
        intent.setType("text/html");
        if (toAddress != null)
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAddress});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, HtmlCompat.fromHtml(text, 0));

        // check whether google mail exists and if so then force google mail with help

        List<ResolveInfo> matches = ctx.getPackageManager().queryIntentActivities(intent, 0);

        // The loop does not stop at the first hit, so when several clients match, the last one
        // listed by the package manager wins.
        ResolveInfo gmail = null;
        for (ResolveInfo info : matches) {
            // A candidate matches when its package name ends in ".gm" or its activity class name
            // contains "gmail" in any letter case.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                gmail = info;
            }
        }
        if (gmail != null) {
            // setClassName makes the intent explicit, so the system shows no chooser. With no
            // match, the implicit intent is returned and the system picks a client or asks the
            // user.
            intent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
        }

        return intent;
    }

    public static Intent getHelpIntent(Context ctx) {
        // check if help should be opened via zendesk or via e-mail
        boolean sendHelpViaEmail = false;
        // A server config that is missing or says no both lead to the help-center page.
        ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        if (serverConfig != null && serverConfig.shouldOpenHelpAsEmail())
            sendHelpViaEmail = true;

        // The help-center URL resource is used as the base; getZenDeskIntent fills its %s with the
        // language and adds device parameters.
        return sendHelpViaEmail ? getHelpViaEmailIntent(ctx) : getZenDeskIntent(ctx, ctx.getString(R.string.zendesk_helpcenter_url));
    }

    private static Intent getHelpViaEmailIntent(Context ctx) {
        String uaHash = DeviceInfo.getInstance().getUaHash();
        String buildTypeSuffix = "release".toLowerCase().contains("release") ? "" : " release";
        String emailVersion = "6.13.5 (219)" + buildTypeSuffix;

        StringBuilder mailBody = new StringBuilder();
        // The body is HTML with "<br>" breaks because createEmailIntent converts it with fromHtml,
        // which would collapse plain newlines.
        mailBody.append("------PLEASE DON'T DELETE THIS:------<br>");
        mailBody.append("Application ID: ").append("com.garsavex");
        mailBody.append("<br>Application version: ").append(emailVersion);
        mailBody.append("<br>Client ID: ").append(uaHash);
        mailBody.append("<br>Platform: ").append(Platform.ANDROID.toString());
        mailBody.append("<br>Device model: ").append(Build.MODEL);
        mailBody.append("<br>OS Version: ").append(Build.VERSION.RELEASE);
        mailBody.append("<br>Market: ").append(BillingFactory.getBillingMethod(ctx).toString());

        // The user id and e-mail lines are added only when someone is signed in.
        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null)
            mailBody.append("<br>User ID: ").append(user.getId()).append("<br>User email: ").append(user.getEmail());

        mailBody.append("<br>-------------------------------------------------------------<br><br>");
        String emailAddress = ctx.getString(R.string.feedback_email_address);
        // The enum name is lowercased with Locale.US so that locale-specific case rules cannot
        // change the letters, then capitalized for the subject.
        String capitalizedPlatform = StringUtils.capitalize(Platform.ANDROID.name().toLowerCase(Locale.US));
        // The subject carries "v" and the version without the build number in parentheses,
        // followed by the help label.
        String subject = ctx.getString(R.string.app_name) + " " + capitalizedPlatform + " v" + "6.13.5" + " " + ctx.getString(R.string.common_help);

        return createEmailIntent(ctx, emailAddress, subject, mailBody.toString());
    }

    public static Intent getSendFeedbackIntent(Context ctx) {
        // Fails fast on null. The message says Activity, but any Context is accepted.
        if (ctx == null)
            throw new IllegalArgumentException("Activity must not be null!");

        // check if help should be opened via zendesk or via e-mail
        ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        // E-mail is used when either the server config asks for it or the
        // send_app_feedback_to_feedback_email resource is true. Otherwise the new-request page is
        // opened.
        if ((serverConfig != null && serverConfig.shouldOpenHelpAsEmail()) || ctx.getResources().getBoolean(R.bool.send_app_feedback_to_feedback_email)) {
            return getSendFeedbackViaEmailIntent(ctx);
        } else {
            return getZenDeskIntent(ctx, ctx.getString(R.string.zendesk_new_request_url));
        }
    }

    private static Intent getSendFeedbackViaEmailIntent(Context ctx) {
        String uaHash = DeviceInfo.getInstance().getUaHash();
        String emailAddress = ctx.getResources().getString(R.string.feedback_email_address);
        // An empty address throws IllegalStateException instead of building a mail with no
        // recipient; the help mail path has no such check.
        if (emailAddress.isEmpty())
            throw new IllegalStateException("Feedback e-mail address must not be empty!");

        String buildTypeSuffix = "release".toLowerCase().contains("release") ? "" : " release";
        String emailVersion = "6.13.5 (219)" + buildTypeSuffix;

        StringBuilder mailBody = new StringBuilder();
        mailBody.append("------PLEASE DON'T DELETE THIS:------<br>");
        // Removes the "com.garsavex." prefix. Because the literal has no trailing dot,
        // "com.garsavex" is left unchanged.
        mailBody.append("Application ID: ").append("com.garsavex".replace("com.garsavex.", ""));
        mailBody.append("<br>Application version: ").append(emailVersion);
        mailBody.append("<br>Client ID: ").append(uaHash);
        mailBody.append("<br>Platform: ").append(Platform.ANDROID.toString());
        // The feedback mail adds a form-factor line that the help mail does not have.
        mailBody.append("<br>Form factor: ").append(DeviceInfo.getFormFactor().toTitleCase());
        mailBody.append("<br>Device model: ").append(Build.MODEL);
        mailBody.append("<br>OS Version: ").append(Build.VERSION.RELEASE);
        mailBody.append("<br>Market: ").append(BillingFactory.getBillingMethod(ctx).toString());

        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null)
            mailBody.append("<br>User ID: ").append(user.getId()).append("<br>User email: ").append(user.getEmail());

        mailBody.append("<br>-------------------------------------------------------------<br><br>");
        // The subject comes from a format resource that takes the app name and the version without
        // the build number.
        String subject = ctx.getString(R.string.common_feedback_subject, ctx.getString(R.string.app_name), "6.13.5");

        return createEmailIntent(ctx, emailAddress, subject, mailBody.toString());
    }

    public static Intent getZenDeskIntent(Context c, String baseUrl) {
        String uaHash = DeviceInfo.getInstance().getUaHash();

        // String.replace swaps every "%s" in the base for the language key, and a base without %s
        // passes through unchanged. buildUpon then lets each appended query parameter be encoded
        // by Uri.Builder.
        Uri.Builder builder = Uri.parse(baseUrl.replace("%s", LanguageManager.getInstance().getAppLanguage().getKey())).buildUpon();
        builder.appendQueryParameter(c.getString(R.string.feedback_param_platform), c.getResources().getString(R.string.feedback_param_platform_android));
        // Parameter names come from resources; only the form-factor value is lowercased before it
        // is sent.
        builder.appendQueryParameter(c.getString(R.string.feedback_param_form_factor), DeviceInfo.getFormFactor().toLowerCase());
        builder.appendQueryParameter(c.getString(R.string.feedback_param_user_client_id), uaHash);
        builder.appendQueryParameter(c.getString(R.string.feedback_param_os_version), Build.VERSION.RELEASE);
        builder.appendQueryParameter(c.getString(R.string.feedback_param_app_version), "6.13.5 (219)" + (
                "release".toLowerCase().contains("release") ? "" : " release"));
        builder.appendQueryParameter(c.getString(R.string.feedback_param_app_identifier), "com.garsavex");
        builder.appendQueryParameter(c.getString(R.string.feedback_param_device_model), Build.MODEL);
        // The integer market id resource is turned into text by concatenation.
        builder.appendQueryParameter(c.getString(R.string.feedback_param_market_id), c.getResources().getInteger
                (R.integer.market_id) + "");
        // The timestamp is milliseconds since the epoch at the moment the intent is built, not
        // when the page opens.
        builder.appendQueryParameter(c.getString(R.string.feedback_param_timestamp), System.currentTimeMillis() + "");

        // active A/B tests as "name:value" pairs
        String abTestsParam = StringUtils.join(CollectionUtils.map(AbTestConfig.get().getActiveTests().entrySet(), new
          Mapper<Map.Entry<String, String>, String>() {
            @Override
            public String apply(Map.Entry<String, String> entry) {
                return entry.getKey() + ":" + entry.getValue();
            }
        }), ',');
        builder.appendQueryParameter("ab_tests", abTestsParam);

        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null) {
            // The user_id and email parameter names are literals, not resources, and are added
            // only for a signed-in user.
            builder.appendQueryParameter("user_id", String.valueOf(user.getId()));
            builder.appendQueryParameter("email", String.valueOf(user.getEmail()));
        }

        // The finished URL is opened outside the app through a plain VIEW intent.
        return createExternalUrlIntent(builder.build().toString());
    }

    public static Intent createExternalUrlIntent(String url) {
        url = url.trim().replace("\r", "").replace("\n", ""); // line breaks may also occur if "url" already contains parameters
        if (!url.contains("://") && !url.startsWith("mailto:"))
            url = "http://" + url; // no protocol specified => add one
        // No component is set, so the system picks the handler. If nothing can handle the URL, the
        // caller's startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public static Intent createShareIntent(String text, Context context) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser titled with the share label, so the user picks a target every time
        // instead of a remembered default.
        return Intent.createChooser(sharingIntent, context.getString(R.string.poi_detail_button_share));
    }

    public static Intent createDialerIntent(String telephoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in and the user must press
        // call, so no call permission is needed. The number is concatenated as given.
        intent.setData(Uri.parse("tel:" + telephoneNumber));
        return intent;
    }

    public static Intent createCameraIntent(Context appContext, File photoFile, String fileProviderAuthority) {
        // ensure intent can be fulfilled
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app is checked before any file URI is made. A null return covers both this
        // failure and the missing URI below, so callers must handle null.
        if(intent.resolveActivity(appContext.getPackageManager()) == null) {
            TwLog.e(ActivityHelper.class, "Could not resolve camera intent!");
            return null;
        }

        Uri fileProviderUri = FileProvider.getUriForFile(appContext, fileProviderAuthority, photoFile);
        if (fileProviderUri == null) {
            TwLog.e(ActivityHelper.class, "Could not retrieve Uri for photo file using FileProvider authority: "
              + fileProviderAuthority);
            return null;
        }

        // EXTRA_OUTPUT makes the camera save the full image to the URI instead of returning only a
        // small bitmap.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri);

        return intent;
    }

    public static Intent createImageChooserIntent(String title, boolean isMultiSelectOn) {
        Intent imageSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // EXTRA_ALLOW_MULTIPLE exists from API 18; older devices get a single-pick chooser
        // whatever the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            imageSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiSelectOn);
        }
        return Intent.createChooser(imageSelectionIntent, title);
    }

    public static void scanPhotoToDeviceMediaGallery(final Context context, File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Creates an Intent to open the system settings screen for the given app.
     */
    public static Intent createAppSettingsScreenIntent(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null!");

        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI with this app's own package name selects this app's details page.
        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        return settingsIntent;
    }

    /**
     * Suppresses the lint warning for the locale-less toLowerCase call in the client match below.
     */
    @SuppressLint("DefaultLocale")
    public static void sendEmail(Activity activity, String[] emails, String subject, String body, Uri attachment) {
        // Works like createEmailIntent, but every field is optional, an attachment can be added
        // and the activity is started right here instead of being returned.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        if (emails != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        if (subject != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, HtmlCompat.fromHtml(body, 0));
        // The attachment URI goes in EXTRA_STREAM; the receiving app must be able to read it.
        if (attachment != null)
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);

        // check whether google mail exists and if so then force google mail with help

        List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(emailIntent, 0);

        ResolveInfo gmail = null;
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                gmail = info;
            }
        }
        if (gmail != null) {
            emailIntent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
        }

        // startActivity throws ActivityNotFoundException when no app handles the intent, and this
        // method does not catch it.
        activity.startActivity(emailIntent);
    }

    public static void sendSMS(Activity activity, String body) {
        Intent sendIntent;
        // From KitKat on there is a default SMS app. SEND is aimed at it with setPackage, and when
        // none is set the plain SEND can go to any text-sharing app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(activity);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            if (defaultApplication != null)
                sendIntent.setPackage(defaultApplication);
        }
        else {
            // Before KitKat, an sms: VIEW intent with the sms_body extra opens the messaging app
            // with the text filled in.
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", body);
        }
        activity.startActivity(sendIntent);
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // Only existence matters: the returned info is discarded, and NameNotFoundException
            // means the package is not installed.
            ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns an explicit Intent from the given implicit Intent.
     * @return An explicit Intent that can be used to start the service if exactly as single target resolves the Intent (null otherwise).
     */
    public static Intent createExplicitFromImplicitIntent(Context ctx, Intent implicitIntent) {
        // Retrieve all services that can match the given implicitIntent
        PackageManager pm = ctx.getPackageManager();
        // Platform rules require explicit intents for starting or binding services, so the one
        // matching service is turned into a component.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1)
            return null;

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        // The copy constructor keeps the action, data and extras; only the component is added.
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    public static void addPrimaryColorToIntent(int primaryColor, Intent i) {
        // -1 means no color was given and a null intent is ignored; in both cases no extra is set.
        if(primaryColor != -1 && i != null)
            i.putExtra("KEY_PRIMARY_COLOR", primaryColor);
    }

    public static boolean isIntentFromHistory(Intent i) {
        if(i == null) return false;
        // The system sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY when the task is relaunched from
        // recents; the bit test reads it without changing other flags.
        return (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public static float getFloatResource(int resId, Context ctx) {
        TypedValue typedValue = new TypedValue();
        // true makes getValue follow resource references. getFloat reads the data as a float, so
        // the resource must be declared as a float value.
        ctx.getResources().getValue(resId, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Locks the screen orientation to the current orientation. The device can be in normal or reverse portrait/landscape mode.
     */
    public static void lockOrientation(Activity activity) {
        // Rotation is relative to the display's natural orientation, so the current width and
        // height are compared as well to tell the real orientation.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point point = new Point();
        display.getSize(point);

        int height = point.y;
        int width = point.x;

        switch (rotation) {
            // With a 1920x1080 size, width is greater than height and LANDSCAPE is locked; a
            // 1080x1920 size at the same rotation locks REVERSE_PORTRAIT instead.
            case Surface.ROTATION_90:
                if (width > height)
                    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            // At 180 degrees the screen is upside down, so both outcomes are reverse orientations.
            case Surface.ROTATION_180:
                if (height > width)
                    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            // At 270 degrees, landscape-shaped sizes lock reverse landscape and portrait-shaped
            // ones lock normal portrait.
            case Surface.ROTATION_270:
                if (width > height)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            // ROTATION_0 and any other value lock the orientation that matches the current shape.
            default:
                if (height > width)
                    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void unlockOrientation(Activity activity) {
        // SCREEN_ORIENTATION_USER hands orientation back to the user's rotation setting, undoing
        // lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public static void transitionSlideUp(Activity activity) {
        // overridePendingTransition only affects a transition when called right after
        // startActivity or finish.
        activity.overridePendingTransition(R.anim.an_slide_in_bottom, R.anim.an_fade_out_partial);
    }

    public static void transitionSlideDown(Activity activity) {
        activity.overridePendingTransition(R.anim.an_fade_in_partial, R.anim.an_slide_out_bottom);
    }

    /**
     * Utility function for intent resolution. Returns a list with the resolved activities.
     */
    public static List<ResolveInfo> resolveIntent(Context ctx, Intent i) {
        // Flags 0 means no filtering; the result is an empty list when nothing matches.
        return ctx.getPackageManager().queryIntentActivities(i, 0);
    }

    /**
     * Creates a chooser intent with the default email client for users to choose, offering the other
     * installed e-mail clients as additional options.
     */
    public static Intent newEmailClientChooserIntent(Activity activity) {

        // query for the installed e-mail clients with a mailto: uri
        final Intent localEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "user@mail.example", null));
        // The mailto: URI only serves to find clients that handle SENDTO; nothing is sent to that
        // address.
        final List<ResolveInfo> emailClients = resolveIntent(activity, localEmailIntent);

        if (emailClients.isEmpty()) {
            return null;
        }

        // The first resolved client, in package-manager order, is treated as the default.
        final ResolveInfo defaultClient = emailClients.get(0);
        final PackageManager packageManager = activity.getPackageManager();
        // The launch intent opens the client's main screen, not a compose screen; a client without
        // a launcher activity gives null.
        Intent baseIntent = packageManager.getLaunchIntentForPackage(defaultClient.activityInfo.packageName);

        // Check if the package exists
        if (baseIntent == null) {
            return null;
        }

        // The chooser shows the default client under the e-mail account label.
        Intent chooserIntent = Intent.createChooser(baseIntent, activity.getString(R.string.common_account_email));

        // Add any alternative e-mail client as a 'Share Via' option
        final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        if (emailClients.size() > 1) {
            // Print all other e-mail clients as 'Share via' options
            for (int i = 1; i < emailClients.size(); i++) {
                // Clients from index 1 on become extra chooser entries, each with its own label
                // and icon.
                final ResolveInfo resolveInfo = emailClients.get(i);
                final String launchPackage = resolveInfo.activityInfo.packageName;

                final Intent launchIntent = packageManager.getLaunchIntentForPackage(launchPackage);
                // getLaunchIntentForPackage may return null for a client with no launcher
                // activity. Such clients are skipped.
                if (launchIntent == null)
                    continue;
                intentList.add(new LabeledIntent(launchIntent, launchPackage, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            }

            // If every extra client lacked a launch intent, an empty array is still attached.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        }

        // Null is returned only when no client was found or the default client has no launch
        // intent.
        return chooserIntent;
    }
}
