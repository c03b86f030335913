/*
 * Wraps the snnf_dialog_common layout. The constructor inflates it, looks up the four text views
 * once and wires the left button to dismiss. Setters then change the texts, the subtitle's
 * visibility and the right button's action.
 */
package com.mivaro.live.magic_live_ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;

/**
 * Confirm dialog: a title, an optional subtitle and two buttons. The left button only dismisses;
 * the right one runs the listener given to setOnBtnRightClickListener.
 */
public class CommonDialog extends Dialog {
    private final TextView tvTitle;
    private final TextView tvSubtitle;
    private final TextView btnLeft;
    private final TextView btnRight;

    public CommonDialog(Context context) {
        super(context);
        // Must precede setContentView, because window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.snnf_dialog_common);
        tvTitle = findViewById(R.id.tvTitle);
        tvSubtitle = findViewById(R.id.tvSubtitle);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sends the title to the layout's own text view, since the window's title bar is turned off.
     */
    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    /**
     * A null subtitle hides the line.
     */
    public void setSubtitle(CharSequence subtitle) {
        tvSubtitle.setText(subtitle);
        // Only null hides the line; an empty string keeps it visible but blank.
        tvSubtitle.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }

    public void setBtnText(CharSequence left, CharSequence right) {
        btnLeft.setText(left);
        btnRight.setText(right);
    }

    /**
     * Until a listener is set the right button does nothing. The listener must dismiss the dialog
     * itself if that is wanted.
     */
    public void setOnBtnRightClickListener(View.OnClickListener listener) {
        btnRight.setOnClickListener(listener);
    }
}
