package com.pelnenix.bearing.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.pelnenix.bearing.R;
import com.pelnenix.view.util.MenuStyleHelper;

/**
 * An activity with the app toolbar as its action bar. Its content view holds the drawer
 * (drawer_layout, navigation_drawer), the screen's container content_frame and bottom_navigation.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or findViewById finds no toolbar.
        setContentView(R.layout.activity_base_toolbar);
        toolbar = findViewById(R.id.toolbar);
        // After this, getSupportActionBar returns the toolbar's action bar, which showHomeAsUp
        // relies on.
        setSupportActionBar(toolbar);
    }

    /** Hooks for a search action view being expanded or collapsed in the toolbar. */
    protected void onExpandSearchView(MenuItem searchMenuItem) {
    }

    protected void onCollapseSearchView(MenuItem searchMenuItem) {
    }

    public void showUpButton() {
        showHomeAsUp(0);
    }

    public void showCancelButton() {
        // This is the same up button with appcompat's clear icon, and tapping it still goes back
        // through onOptionsItemSelected.
        showHomeAsUp(androidx.appcompat.R.drawable.abc_ic_clear_material);
    }

    /** indicator 0 keeps the theme's up arrow. */
    private void showHomeAsUp(int indicator) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(indicator);
            // The tint comes after the indicator is set, because setting the indicator replaces
            // the navigation icon that gets tinted.
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
        }
    }

    public int getActionBarTitleColor() {
        // Falls back to white when the theme has no colorOnPrimary.
        return MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimary, Color.WHITE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up or cancel button acts as back, not as navigation to a parent activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
