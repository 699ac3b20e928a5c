package com.melvaria.tbxcore.view.ui.activity;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the screens. Written in Java so that AppCompatActivity's getSupportActionBar()
 * and getWindow() implement ITbxCoreActivity's properties.
 */
public class TbxCoreActivity extends AppCompatActivity implements ITbxCoreActivity {

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    public Window getWindow() {
        return super.getWindow();
    }

    /**
     * This activity has no loading view of its own; subclasses that have one show it here.
     */
    @Override
    public void showLoading(boolean show) {
    }

    @Override
    public void hideKeyboard() {
        // Without a focused view there is no window token, so nothing happens.
        View focused = getCurrentFocus();
        if (focused != null) {
            // For this key getSystemService returns an InputMethodManager, so the cast holds.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
