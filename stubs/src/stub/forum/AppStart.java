/*
 * The app's start here: Robolectric stands in for the device. Starts the forum stub server (the
 * stand-in for the forum's server) with stubs/forum-sample.json or -Dforum.data=FILE, points the
 * app's forum address setting at it, launches MainActivity, optionally signs in (-Dforum.user,
 * -Dforum.password) and opens a bottom panel entry (-Dforum.entry=Latest), and prints the screen.
 * Run: mvn -q test -Dtest=AppStart
 */
package stub.forum;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ForumStubServer server = ForumStubServer.start(0,
                Paths.get(System.getProperty("forum.data", "stubs/forum-sample.json")));
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.preferences.edit().putString("forum_address_1", "http://localhost:" + server.getPort() + "/").commit();
        if (System.getProperty("forum.user") != null)
            app.credentialStore.save(app.forumManager.getModule(1), System.getProperty("forum.user"),
                    System.getProperty("forum.password"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String entry = System.getProperty("forum.entry");
        if (entry != null)
            activity.showEntry(Arrays.asList(activity.getResources()
                    .getStringArray(mel.vanuatu.news.feeds.ky.R.array.bottom_panel_entries)).indexOf(entry));
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
        System.out.println("== " + activity.getTitle());
        print(decor, "");
        server.stop();
    }

    /** Each shown text, indented by depth; buttons in brackets. */
    static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof Button) System.out.println(indent + "[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof android.widget.AdapterView ? "  " : ""));
    }
}
