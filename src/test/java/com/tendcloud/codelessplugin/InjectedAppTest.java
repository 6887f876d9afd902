/*
 * Starts the rewritten fixture activities under Robolectric and checks, from the order of lines in
 * EVENTS, where the injected calls hand events to the SDK hooks relative to the app's own code.
 * Other tests read the class files on disk to check which classes were written back and what a
 * call site names, and ask the doter for parameter names.
 */
package com.tendcloud.codelessplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tendcloud.codelessplugin.doter.ActivityLifecycleDoter;
import com.tendcloud.dot.DotActivityLifeCycleManager;
import com.tendcloud.dot.DotFragmentManager;
import com.tendcloud.dot.DotGroupRadioOnCheckedChangeListener;
import com.tendcloud.dot.DotOnCheckedChangeListener;
import com.tendcloud.dot.DotOnItemClickListener;
import com.tendcloud.dot.DotOnPageChangeListener;
import com.tendcloud.dot.DotOnclickListener;
import com.tendcloud.fixture.MainActivity;
import com.tendcloud.fixture.SubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.bytecode.ClassFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives the fixture app that the build ran CodelessInjector over (see pom.xml), under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectedAppTest {
    /**
     * What the fixture app and the SDK callbacks saw, in order.
     */
    public static final List<String> EVENTS = new ArrayList<>();

    @Before
    public void setUp() {
        // EVENTS and the SDK hooks are static and outlive each test, so they are reset here to
        // keep one test's callbacks and lines out of the next.
        EVENTS.clear();
        DotActivityLifeCycleManager.getInstance().setCallback(null);
        DotFragmentManager.setCallback(null);
        DotOnclickListener.setCallBack(null);
        DotOnItemClickListener.setCallBack(null);
    }

    @Test
    public void activityLifecycleIsDispatchedOnceAfterEachSuperCall() {
        DotActivityLifeCycleManager.getInstance().setCallback(new RecordingCallbacks());
        // Each SDK line comes right after the super call and before the app's own code: "created"
        // precedes "app onCreate" and "resumed" precedes "app onResume", and the fragment's resume
        // line follows the activity's.
        List<String> expected = Arrays.asList("created", "app onCreate", "started", "resumed", "app onResume",
                "app fragment onResume", "paused", "stopped", "destroyed");
        for (Class<? extends Activity> activity : Arrays.asList(MainActivity.class, SubActivity.class)) {
            EVENTS.clear();
            // setup() runs create, start, postCreate, resume and visible, and the chain then
            // pauses, stops and destroys, covering all six recorded events.
            Robolectric.buildActivity(activity).setup().pause().stop().destroy();
            // The class name is the failure message, so a mismatch says which activity broke; the
            // same list for SubActivity shows it too reports each event once.
            assertEquals(activity.getName(), expected, EVENTS);
        }
    }

    @Test
    public void fragmentReportsViewAndVisibility() {
        final List<Object> fragments = new ArrayList<>();
        DotFragmentManager.setCallback(new DotFragmentManager.DotFragmentMangerCallback() {
            public void onFragmentVisibilityChanged(Object fragment, boolean isVisibleToUser, boolean inHint) {
                fragments.add(fragment);
                EVENTS.add("visible " + isVisibleToUser + " " + inHint);
            }

            public void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
                fragments.add(fragment);
                // Comparing with getView() means "view created true" only when the hook got the
                // view the fragment then holds.
                EVENTS.add("view created " + (view == ((android.app.Fragment) fragment).getView()));
            }

            public void onCreateView(Object fragment, android.view.ViewGroup view, Bundle savedInstanceState) {
                EVENTS.add("create view");
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Hiding the fragment while resumed yields "visible false true", flagged as coming from
        // the hint; the pause and the hint set back to true while paused add no line.
        activity.fragment.setUserVisibleHint(false);
        controller.pause();
        activity.fragment.setUserVisibleHint(true);
        // Resuming reports "visible true false" between the activity's and the fragment's resume
        // lines; no "create view" line appears anywhere in the list.
        controller.resume();
        assertEquals(Arrays.asList("app onCreate", "view created true", "app onResume", "visible true false",
                "app fragment onResume", "visible false true", "app onResume", "visible true false",
                "app fragment onResume"), EVENTS);
        for (Object fragment : fragments) {
            // assertSame checks identity, so every hook call must carry the activity's own
            // fragment object.
            assertSame(activity.fragment, fragment);
        }
    }

    @Test
    public void listenersGoThroughTheDotWrappers() throws Exception {
        DotOnclickListener.setCallBack(new DotOnclickListener.DotClickCallBack() {
            public void onClick(View v) {
                EVENTS.add("sdk click");
            }
        });
        DotOnItemClickListener.setCallBack(new DotOnItemClickListener.DotOnItemClickCallBack() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                EVENTS.add("sdk item " + position);
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EVENTS.clear();
        // Clicks and item clicks put the sdk line before the app line; the checkbox and radio
        // changes give app lines only, since no hook for them is set.
        activity.button.performClick();
        activity.listView.performItemClick(activity.button, 2, 2L);
        activity.checkBox.setChecked(true);
        RadioButton radio = new RadioButton(activity);
        radio.setId(7);
        activity.radioGroup.addView(radio);
        radio.performClick();
        assertEquals(Arrays.asList("sdk click", "app click", "sdk item 2", "app item 2", "app checked true",
                "app radio 7"), EVENTS);
        // The private listener fields are read from their declaring classes to show that the
        // rewritten setter calls installed the dot wrappers.
        assertTrue(field(CompoundButton.class, activity.checkBox, "mOnCheckedChangeListener") instanceof DotOnCheckedChangeListener);
        assertTrue(field(RadioGroup.class, activity.radioGroup, "mOnCheckedChangeListener") instanceof DotGroupRadioOnCheckedChangeListener);
        assertTrue(field(activity.pager.getClass(), activity.pager, "mOnPageChangeListener") instanceof DotOnPageChangeListener);
        // Plain.setOnClickListener is not View's: its call keeps the app's own listener.
        assertFalse(activity.plain.listener instanceof DotOnclickListener);
        // Built with both ViewPagers on its class path, the androidx call site gets the androidx wrapper.
        ClassFile pagerScreen = new ClassFile(new DataInputStream(
                getClass().getResourceAsStream("/com/tendcloud/fixture/androidx/PagerScreen.class")));
        // ClassFile parses the bytes without loading the class; its constant pool names every
        // class the code refers to, so the androidx wrapper's internal name there shows the call
        // site refers to it.
        assertTrue(pagerScreen.getConstPool().getClassNames().contains("com/tendcloud/dot/DotXOnPageChangeListener"));
    }

    @Test
    public void onlyMarkedClassesAreWrittenBack() throws Exception {
        // The test takes original as the untouched copy: byte equality for SubActivity and Plain
        // shows unmarked classes were not written back, while MainActivity's bytes must differ.
        assertArrayEquals(fixture("original", "SubActivity"), fixture("classes", "SubActivity"));
        assertArrayEquals(fixture("original", "Plain"), fixture("classes", "Plain"));
        assertFalse(Arrays.equals(fixture("original", "MainActivity"), fixture("classes", "MainActivity")));
    }

    @Test
    public void paramsNameComesFromTheLocalVariableTable() throws Exception {
        ClassPool pool = CodelessClassPool.getPool();
        assertEquals("savedInstanceState", ActivityLifecycleDoter.getParamsName(
                pool.get(MainActivity.class.getName()).getDeclaredMethod("onCreate"), 0));
        assertEquals("name", ActivityLifecycleDoter.getParamsName(
                pool.get("com.tendcloud.fixture.Plain").getDeclaredMethod("label"), 0));
        // An interface method has no body and so no local variable table; the expected result here
        // is the string "null", not a null reference.
        assertEquals("null", ActivityLifecycleDoter.getParamsName(
                pool.get("android.view.View$OnClickListener").getDeclaredMethod("onClick"), 0));
    }

    private static Object field(Class<?> type, Object view, String name) throws Exception {
        // getDeclaredField does not search superclasses, so callers name the declaring class, such
        // as CompoundButton or RadioGroup, rather than the view's own class.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private static byte[] fixture(String folder, String name) throws Exception {
        // The path is relative to the working directory, so the test must run from the folder that
        // holds target/fixtures.
        return Files.readAllBytes(new File("target/fixtures/" + folder + "/com/tendcloud/fixture/" + name + ".class").toPath());
    }

    /**
     * Records the six forwarded events by short name; onActivitySaveInstanceState records nothing,
     * so the expected lists have no save line.
     */
    private static class RecordingCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            EVENTS.add("created");
        }

        public void onActivityStarted(Activity activity) {
            EVENTS.add("started");
        }

        public void onActivityResumed(Activity activity) {
            EVENTS.add("resumed");
        }

        public void onActivityPaused(Activity activity) {
            EVENTS.add("paused");
        }

        public void onActivityStopped(Activity activity) {
            EVENTS.add("stopped");
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
            EVENTS.add("destroyed");
        }
    }
}
