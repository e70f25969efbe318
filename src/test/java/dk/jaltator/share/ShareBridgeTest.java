/*
 * Checks ShareBridge.shareTextFiltered, which starts a chooser for a plain-text SEND intent and
 * puts selected installed apps first as initial intents. start installs two packages, each with an
 * activity answering SEND text/plain, so the package manager can resolve them. Each test then
 * reads the started chooser from the shadow activity.
 */
package dk.jaltator.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest
{
    private Activity activity;

    private void installSender(String packageName) throws IntentFilter.MalformedMimeTypeException
    {
        // The activity is named after the package plus .Share, and its filter matches the share
        // intent's text/plain type and DEFAULT category so resolution finds it.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Before
    public void start() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        installSender("com.whatsapp");
        installSender("com.example.notes");
    }

    @Test
    public void chooserOffersTheAllowedAppsFirst()
    {
        // With no package list given, only one of the two installed apps is offered first, so the
        // built-in list contains it and not the notes app.
        ShareBridge.shareTextFiltered(activity, "Subject", "Play with me", null, true);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] initials = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initials.length);
        assertEquals("com.whatsapp", ((Intent) initials[0]).getPackage());
        // The subject is copied onto each initial intent; with a null subject, as in the next
        // test, no extra is set.
        assertEquals("Subject", ((Intent) initials[0]).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void callersListReplacesTheDefaultsAndNoMatchFallsBackToThePlainChooser()
    {
        // A caller's list replaces the built-in one: only the listed package is offered first.
        ShareBridge.shareTextFiltered(activity, null, "Hi", new String[]{"com.example.notes"}, false);
        Parcelable[] initials = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initials.length);
        assertEquals("com.example.notes", ((Intent) initials[0]).getPackage());
        assertFalse(((Intent) initials[0]).hasExtra(Intent.EXTRA_SUBJECT));

        // When no listed package is installed, the chooser carries no initial intents at all
        // rather than an empty array.
        ShareBridge.shareTextFiltered(activity, null, "Hi", new String[]{"com.not.installed"}, false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }
}
