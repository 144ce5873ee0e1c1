package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's content through the setContentView() hook,
 * shows the title in the action bar with an up action to the parent screen, and hands the
 * toolbar's colours to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether an activity's parent screen can be reached. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** Whether the screen names a parent that the app holds, other than itself; the style is the look of the up action. */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && parentOf((AndromoActivity) activity) != null;
        }

        static String parentOf(AndromoActivity activity) {
            for (String parent : activity.getParentClassNamesArray()) {
                if (!parent.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not one of this app's screens.
                    }
                }
            }
            return null;
        }
    }

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // After the screen's own onCreate, once its views are in place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int toolbarTheme = ThemeUtils.getAttrResourceId(AndromoActivity.this, R.attr.toolbar_theme);
                onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary),
                        toolbarTheme == 0 ? -1
                                : ThemeUtils.getTextColor(ThemeUtils.resolveTheme(AndromoActivity.this, toolbarTheme)));
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** The class names of the screens this one goes up to. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return new ActivityHelper().isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The names analytics would report; nothing is sent. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar's background and text colours; -1 where the theme gives none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen is built, when an ad may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu) || menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = ActivityHelper.parentOf(this);
        if (item.getItemId() == android.R.id.home && parent != null && isParentReachable()) {
            startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
