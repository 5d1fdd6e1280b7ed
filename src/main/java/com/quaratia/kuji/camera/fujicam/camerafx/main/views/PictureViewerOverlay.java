/*
 * Builds a full-screen overlay of plain Buttons in code: one row with close pinned to the top and
 * a centred row of four actions pinned to the bottom. Every button goes through run, which calls
 * the action's onDone only when one has been set, so the overlay works before or without its
 * actions. Actions are read at click time, so a setter called after construction takes effect on
 * the next tap. close() is public so callers can trigger the same close action as the button.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;

/**
 * The controls over the full-screen picture pager, built in code: close at the top, share, save,
 * delete and manual process at the bottom. Each button runs its action; a missing action does
 * nothing.
 */
public class PictureViewerOverlay extends FrameLayout {

    /**
     * All five start null; a tap before the matching setter is called does nothing.
     */
    private VoidCallback closeAction;
    private VoidCallback shareAction;
    private VoidCallback saveAction;
    private VoidCallback deleteAction;
    private VoidCallback manualProcessAction;

    public PictureViewerOverlay(Context context) {
        super(context);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.addView(makeButton(context, "Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        }));
        // FrameLayout.LayoutParams with a gravity pins this full-width row to the top edge and the
        // second row to the bottom edge.
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        // Only the share label comes from a string resource; the other labels are fixed English
        // text.
        bottom.addView(makeButton(context, context.getString(R.string.share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(shareAction);
            }
        }));
        bottom.addView(makeButton(context, "Save", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(saveAction);
            }
        }));
        bottom.addView(makeButton(context, "Delete", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(deleteAction);
            }
        }));
        bottom.addView(makeButton(context, "Manual", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(manualProcessAction);
            }
        }));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static Button makeButton(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * This null check is the one place that makes an unset action a no-op for every button and for
     * close().
     */
    private static void run(VoidCallback action) {
        if (action != null) {
            action.onDone();
        }
    }

    /**
     * Does what the close button does: runs the close action.
     */
    public void close() {
        run(closeAction);
    }

    public void setCloseAction(VoidCallback closeAction) {
        this.closeAction = closeAction;
    }

    public void setShareAction(VoidCallback shareAction) {
        this.shareAction = shareAction;
    }

    public void setSaveAction(VoidCallback saveAction) {
        this.saveAction = saveAction;
    }

    public void setDeleteAction(VoidCallback deleteAction) {
        this.deleteAction = deleteAction;
    }

    public void setManualProcessAction(VoidCallback manualProcessAction) {
        this.manualProcessAction = manualProcessAction;
    }
}
