package dk.jaltator.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Utility to open a platform Share chooser (via ACTION_SEND),
 * offering a host-provided list of package names (with sensible defaults) as initial targets.
 */
public class ShareBridge {
    private static final String TAG = "ShareBridge";

    // Curated defaults (IM/social + common mail + AOSP SMS).
    // Host may override by passing allowedPackages.
    private static final HashSet<String> DEFAULT_ALLOW = new HashSet<>(Arrays.asList(
            // Messaging / IM
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.facebook",
            "com.facebook.katana",      // Facebook
            "com.facebook.orca",        // Messenger
            "com.facebook.mlite",       // Messenger Lite
            "org.telegram",
            "org.telegram.messenger",
            "org.thunderdog.challegram",// Telegram X
            "org.thoughtcrime.securesms",// Signal
            "jp.naver.line.android",    // LINE
            "com.viber.voip",           // Viber
            "com.discord",              // Discord
            "com.kakao.talk",           // KakaoTalk
            "com.tencent.mm",           // WeChat
            "com.snapchat",
            "com.snapchat.android",     // Snapchat (variants)
            "com.twitter.android",      // Twitter/X
            "com.instagram.android",    // Instagram

            // Mail apps
            "com.google.android.gm",    // Gmail
            "com.microsoft.office.outlook",
            "com.yahoo.mobile.client.android.mail",
            "ch.protonmail.android",
            "com.readdle.spark",        // Spark
            "com.samsung.android.email.provider", // Samsung Email
            "com.android.email",

            // SMS (AOSP + common OEMs)
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms"
    ));

    /**
     * Open the system share chooser, with the packages you want offered first.
     * If allowedPackages is null/empty, a sensible default list is used.
     */
    public static void shareTextFiltered(Activity activity,
                                         String subject,
                                         String text,
                                         String[] allowedPackages,
                                         boolean debugLogs) {
        // A null activity returns silently with no chooser shown.
        if (activity == null) return;

        // A non-empty allowedPackages replaces the defaults entirely rather than adding to them.
        HashSet<String> allow = new HashSet<>(DEFAULT_ALLOW);
        if (allowedPackages != null && allowedPackages.length > 0) {
            allow.clear();
            allow.addAll(Arrays.asList(allowedPackages));
        }

        final Intent sendTemplate = new Intent(Intent.ACTION_SEND)
                .setType("text/plain");
        if (notEmpty(subject)) {
            sendTemplate.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        sendTemplate.putExtra(Intent.EXTRA_TEXT, text);

        PackageManager pm = activity.getPackageManager();

        // 1) Inspect candidates for ACTION_SEND text/plain.
        List<ResolveInfo> sendCandidates = pm.queryIntentActivities(sendTemplate, 0);
        if (debugLogs) debugDump("ACTION_SEND text/plain", sendCandidates);

        // 2) Build initial intents for matches in our allowlist.
        ArrayList<Intent> initials = new ArrayList<>();
        for (ResolveInfo ri : sendCandidates) {
            String pkg = ri.activityInfo.packageName;
            if (!allow.contains(pkg)) continue;

            // Built per package instead of reusing sendTemplate, because setPackage on the
            // template would pin the chooser itself to one app.
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (notEmpty(subject)) i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.setPackage(pkg);
            initials.add(i);
        }

        // 3) Mailto intents for allowed mail packages (targeted).
        String[] mailPkgs = {
                "com.google.android.gm",
                "com.microsoft.office.outlook",
                "com.yahoo.mobile.client.android.mail",
                "ch.protonmail.android",
                "com.readdle.spark",
                "com.samsung.android.email.provider",
                "com.android.email"
        };
        // Mail apps can appear twice: once from the ACTION_SEND list and once here through mailto.
        for (String pkg : mailPkgs) {
            if (!allow.contains(pkg)) continue;
            // Only packages in both mailPkgs and the allow set get a mailto intent, so custom mail
            // packages outside this list get none.
            Intent mailTemplate = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
            if (notEmpty(subject)) mailTemplate.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailTemplate.putExtra(Intent.EXTRA_TEXT, text);
            mailTemplate.setPackage(pkg);
            if (pm.resolveActivity(mailTemplate, 0) != null) {
                initials.add(mailTemplate);
            }
        }

        // 4) smsto for allowed SMS packages (targeted).
        String[] smsPkgs = {
                "com.google.android.apps.messaging",
                "com.samsung.android.messaging",
                "com.android.mms"
        };
        for (String pkg : smsPkgs) {
            if (!allow.contains(pkg)) continue;
            Intent smsTemplate = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:"));
            // SMS targets take the body through "sms_body" and the subject is dropped.
            smsTemplate.putExtra("sms_body", text);
            smsTemplate.setPackage(pkg);
            if (pm.resolveActivity(smsTemplate, 0) != null) {
                initials.add(smsTemplate);
            }
        }

        // 5) If nothing matched (allowlist empty/mismatch), fall back to generic chooser.
        if (initials.isEmpty()) {
            if (debugLogs) Log.d(TAG, "No curated handlers matched. Falling back to generic chooser.");
            Intent chooser = Intent.createChooser(sendTemplate, "Share via");
            activity.startActivity(chooser);
            return;
        }

        // 6) Show the chooser with the allowed targets as initial intents.
        Intent finalChooser = Intent.createChooser(sendTemplate, "Share via");
        // Initial intents are extra targets shown first. The chooser still lists every ACTION_SEND
        // handler, so this is not a filter.
        finalChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initials.toArray(new Intent[0]));
        activity.startActivity(finalChooser);
    }

    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    /**
     * Logs one "package/activity" per line, or "(none)" for a null or empty list.
     */
    private static void debugDump(String label, List<ResolveInfo> list) {
        StringBuilder sb = new StringBuilder();
        if (list == null || list.isEmpty()) {
            sb.append("(none)");
        } else {
            for (ResolveInfo ri : list) {
                sb.append(ri.activityInfo.packageName)
                        .append("/")
                        .append(ri.activityInfo.name)
                        .append("\n");
            }
        }
        Log.d(TAG, label + " ->\n" + sb);
    }
}
