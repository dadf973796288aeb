package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that shows it is busy: while loading it is disabled and "…" follows its text.
 */
public class LoadingButton extends AppCompatButton {
    public boolean loading;
    /**
     * Text before loading started, put back by stopLoading.
     */
    private CharSequence idleText;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        idleText = getText();
        setEnabled(false);
        setText(idleText + "…");
    }

    /**
     * Does nothing on a button that is not loading.
     */
    public void stopLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        setText(idleText);
        setEnabled(true);
    }
}
