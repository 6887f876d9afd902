/*
 * Calls the dot wrappers and managers directly, with no rewritten app code, and checks from the
 * recorded order that the SDK hook sees each event before the app listener, that wrapping an
 * existing wrapper still delivers one event to the app, and that clearing a hook stops its
 * reports. Click, item-click and checked listeners are installed on framework views so the views
 * fire them; the page, expandable-list and manager tests call the wrapper methods by hand.
 */
package com.tendcloud.dot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wrappers and managers that the rewritten code and the SDK call.
 */
@RunWith(RobolectricTestRunner.class)
public class DotRuntimeTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time without being
     * cleared in setUp.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        // The Robolectric application serves as the context for every view built here; plain
        // widgets need no activity.
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The outer getDotOnclickListener receives a DotOnclickListener and must unwrap it, so the
     * expected list holds one sdk click and one app click rather than two of either.
     */
    @Test
    public void clickGoesToCallbackThenAppListenerOnce() {
        // The callback is set on the class, not on a wrapper, so the wrapper built below reports
        // to it.
        DotOnclickListener.setCallBack(new DotOnclickListener.DotClickCallBack() {
            public void onClick(View v) {
                events.add("sdk click");
            }
        });
        Button button = new Button(context);
        button.setOnClickListener(DotOnclickListener.getDotOnclickListener(DotOnclickListener.getDotOnclickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        events.add("app click");
                    }
                })));
        // performClick fires the listener synchronously, so the list is complete when the assert
        // runs.
        button.performClick();
        assertEquals(Arrays.asList("sdk click", "app click"), events);
    }

    @Test
    public void itemClickGoesToCallbackThenAppListenerOnce() {
        DotOnItemClickListener.setCallBack(new DotOnItemClickListener.DotOnItemClickCallBack() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("sdk item " + position);
            }
        });
        ListView listView = new ListView(context);
        // The same double wrap as the click test; the position and id of 3 given to
        // performItemClick reach both the hook and the app listener, hence the 3 in both lines.
        listView.setOnItemClickListener(DotOnItemClickListener.getDotOnItemClickListener(
                DotOnItemClickListener.getDotOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        events.add("app item " + position);
                    }
                })));
        listView.performItemClick(new View(context), 3, 3L);
        assertEquals(Arrays.asList("sdk item 3", "app item 3"), events);
    }

    @Test
    public void checkedChangesReachAppListenerOnce() {
        CheckBox checkBox = new CheckBox(context);
        // No SDK hook exists for checked changes, so only app lines are expected; a single
        // "checked true" shows the doubly wrapped listener reaches the app listener once.
        checkBox.setOnCheckedChangeListener(DotOnCheckedChangeListener.getOnCheckChangeListener(
                DotOnCheckedChangeListener.getOnCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        events.add("checked " + isChecked);
                    }
                })));
        checkBox.setChecked(true);
        RadioGroup group = new RadioGroup(context);
        RadioButton radio = new RadioButton(context);
        // The group passes this id as checkedId when the button becomes checked, which gives
        // "radio 5".
        radio.setId(5);
        group.addView(radio);
        group.setOnCheckedChangeListener(DotGroupRadioOnCheckedChangeListener.getOnCheckChangeListener(
                DotGroupRadioOnCheckedChangeListener.getOnCheckChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        events.add("radio " + checkedId);
                    }
                })));
        // Clicking an unchecked radio button inside the group checks it, and the group then calls
        // its listener.
        radio.performClick();
        assertEquals(Arrays.asList("checked true", "radio 5"), events);
    }

    @Test
    public void pageChangesReachAppListenerOnce() {
        DotOnPageChangeListener.setCallback(new DotOnPageChangeListener.PageChangeListener() {
            public void onPageSelect(int i) {
                events.add("sdk selected " + i);
            }
        });
        DotXOnPageChangeListener.setCallback(new DotOnPageChangeListener.PageChangeListener() {
            public void onPageSelect(int i) {
                events.add("sdk x selected " + i);
            }
        });
        // Both factories get a null ViewPager; the wrappers are driven by calling their methods
        // directly, not through a pager.
        DotOnPageChangeListener support = DotOnPageChangeListener.getDotOnPageChangeListener(null,
                DotOnPageChangeListener.getDotOnPageChangeListener(null, new android.support.v4.view.ViewPager.OnPageChangeListener() {
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        events.add("scrolled " + position + " " + positionOffset + " " + positionOffsetPixels);
                    }

                    public void onPageSelected(int position) {
                        events.add("selected " + position);
                    }

                    public void onPageScrollStateChanged(int state) {
                        events.add("state " + state);
                    }
                }));
        // Scroll and state events skip the hook: "scrolled 1 0.5 20" and "state 2" have no sdk
        // line before them, while selecting page 1 yields "sdk selected 1" then "selected 1".
        support.onPageScrolled(1, 0.5f, 20);
        support.onPageScrollStateChanged(2);
        support.onPageSelected(1);
        DotXOnPageChangeListener androidx = DotXOnPageChangeListener.getDotOnPageChangeListener(null,
                DotXOnPageChangeListener.getDotOnPageChangeListener(null, new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        events.add("x scrolled " + position + " " + positionOffset + " " + positionOffsetPixels);
                    }

                    public void onPageSelected(int position) {
                        events.add("x selected " + position);
                    }

                    public void onPageScrollStateChanged(int state) {
                        events.add("x state " + state);
                    }
                }));
        // The androidx wrapper reports to its own hook: selecting page 2 gives "sdk x selected 2"
        // and never "sdk selected 2", so the two static hooks stay apart.
        androidx.onPageScrolled(2, 0.25f, 10);
        androidx.onPageScrollStateChanged(1);
        androidx.onPageSelected(2);
        // Both hooks are cleared before the assertion, so a failing assert cannot leave them set
        // for other tests.
        DotOnPageChangeListener.setCallback(null);
        DotXOnPageChangeListener.setCallback(null);
        assertEquals(Arrays.asList("scrolled 1 0.5 20", "state 2", "sdk selected 1", "selected 1",
                "x scrolled 2 0.25 10", "x state 1", "sdk x selected 2", "x selected 2"), events);
    }

    @Test
    public void expandableClicksGoToCallbackThenAppListenerDecides() {
        ExpandableListView list = new ExpandableListView(context);
        View view = new View(context);
        DotOnChildClickListener child = DotOnChildClickListener.getDotOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                events.add("app child " + groupPosition + " " + childPosition);
                return true;
            }
        });
        // setCallback is called on this instance, yet the null-listener wrapper made later also
        // reports to it ("sdk child 5 6"), so the callback is shared by all wrappers of the class.
        child.setCallback(new DotOnChildClickListener.DotOnChildClickCallback() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                events.add("sdk child " + groupPosition + " " + childPosition);
                return false;
            }
        });
        DotOnGroupClickListener group = DotOnGroupClickListener.getDotOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                events.add("app group " + groupPosition);
                return true;
            }
        });
        group.setCallback(new DotOnGroupClickListener.DotOnGroupClickCallback() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                events.add("sdk group " + groupPosition);
                return false;
            }
        });
        // The hook returns false and the app listener true, and the result is true: the app
        // listener's answer decides and the hook's is ignored.
        assertTrue(child.onChildClick(list, view, 1, 2, 3L));
        assertTrue(group.onGroupClick(list, view, 4, 4L));
        // Without an app listener the callback still hears the click, and the result is false.
        assertFalse(DotOnChildClickListener.getDotOnChildClickListener(null).onChildClick(list, view, 5, 6, 7L));
        assertFalse(DotOnGroupClickListener.getDotOnGroupClickListener(null).onGroupClick(list, view, 8, 8L));
        assertEquals(Arrays.asList("sdk child 1 2", "app child 1 2", "sdk group 4", "app group 4",
                "sdk child 5 6", "sdk group 8"), events);
        // Clearing both callbacks removes the sdk lines; the app listener alone still runs and
        // still decides the result.
        child.setCallback(null);
        group.setCallback(null);
        events.clear();
        assertTrue(child.onChildClick(list, view, 1, 2, 3L));
        assertEquals(Arrays.asList("app child 1 2"), events);
    }

    @Test
    public void fragmentEventsGoToCallbackWhenSet() {
        final Object fragment = new Object();
        final FrameLayout container = new FrameLayout(context);
        final Bundle bundle = new Bundle();
        DotFragmentManager.setCallback(new DotFragmentManager.DotFragmentMangerCallback() {
            public void onFragmentVisibilityChanged(Object f, boolean isVisibleToUser, boolean inHint) {
                events.add("visible " + (f == fragment) + " " + isVisibleToUser + " " + inHint);
            }

            public void onViewCreated(Object f, View view, Bundle savedInstanceState) {
                events.add("view created " + (f == fragment) + " " + (view == container) + " " + (savedInstanceState == bundle));
            }

            public void onCreateView(Object f, ViewGroup view, Bundle savedInstanceState) {
                events.add("create view " + (f == fragment) + " " + (view == container) + " " + (savedInstanceState == bundle));
            }
        });
        // The arguments (fragment, false, true) show up as "visible true false true": the identity
        // check first, then the two flags in the order passed.
        DotFragmentManager.onVisibilityChangedToUser(fragment, false, true);
        DotFragmentManager.onViewCreated(fragment, container, bundle);
        // onCreateView also takes an inflater, which the callback does not receive; the fragment,
        // container and bundle are forwarded as the same objects.
        DotFragmentManager.onCreateView(fragment, LayoutInflater.from(context), container, bundle);
        // With the callback cleared, the three calls below add nothing, so the list keeps exactly
        // three entries.
        DotFragmentManager.setCallback(null);
        DotFragmentManager.onVisibilityChangedToUser(fragment, true, false);
        DotFragmentManager.onViewCreated(fragment, container, bundle);
        DotFragmentManager.onCreateView(fragment, LayoutInflater.from(context), container, bundle);
        assertEquals(Arrays.asList("visible true false true", "view created true true true",
                "create view true true true"), events);
    }

    @Test
    public void activityEventsGoToCallbackWhenSet() {
        // get() returns the activity without running its lifecycle, so the only callbacks come
        // from the dispatches below.
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        final Bundle bundle = new Bundle();
        DotActivityLifeCycleManager manager = DotActivityLifeCycleManager.getInstance();
        // The manager is a singleton, so this callback replaces any other that is set; it is
        // cleared again before the assert.
        manager.setCallback(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                events.add("created " + (a == activity) + " " + (savedInstanceState == bundle));
            }

            public void onActivityStarted(Activity a) {
                events.add("started " + (a == activity));
            }

            public void onActivityResumed(Activity a) {
                events.add("resumed " + (a == activity));
            }

            public void onActivityPaused(Activity a) {
                events.add("paused " + (a == activity));
            }

            public void onActivityStopped(Activity a) {
                events.add("stopped " + (a == activity));
            }

            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                events.add("save");
            }

            public void onActivityDestroyed(Activity a) {
                events.add("destroyed " + (a == activity));
            }
        });
        dispatchAll(manager, activity, bundle);
        manager.setCallback(null);
        // Dispatching again after setCallback(null) shows each dispatch does nothing without a
        // callback; the list keeps one line per event, and "save" never appears because
        // dispatchAll has no save step.
        dispatchAll(manager, activity, bundle);
        assertEquals(Arrays.asList("created true true", "started true", "resumed true", "paused true",
                "stopped true", "destroyed true"), events);
    }

    /**
     * Calls the six dispatch methods in lifecycle order, created through destroyed, so the
     * expected list follows that order.
     */
    private static void dispatchAll(DotActivityLifeCycleManager manager, Activity activity, Bundle bundle) {
        manager.dispatchActivityCreated(activity, bundle);
        manager.dispatchActivityStarted(activity);
        manager.dispatchActivityResumed(activity);
        manager.dispatchActivityPaused(activity);
        manager.dispatchActivityStopped(activity);
        manager.dispatchActivityDestroyed(activity);
    }
}
