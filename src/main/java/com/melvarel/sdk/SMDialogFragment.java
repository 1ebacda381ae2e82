/*
 * Shows an in-app message as an alert dialog three quarters of the screen wide, with a title, a
 * scrollable body and rows of buttons. newInstance stores the message in the fragment arguments,
 * and onCreateDialog reads it back, keeps the host activity in a field, inflates the layout and
 * fills it through addTitle, addContent and addButtons. addButtons asks getMaxButtonPerRow how
 * many buttons fit side by side, and ButtonFactory builds and measures each button. onResume sets
 * the window width again, and onDismiss announces the dismissal with a local broadcast.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SMDialogFragment extends DialogFragment {
    /**
     * Key under which newInstance stores the message and onCreateDialog reads it back; both sides
     * must use the same key.
     */
    private static final String NOTIFICATION_ARGUMENT = "Notification";
    /**
     * Set only in onCreateDialog; getBuilder, getTableRow, getLocalBroadcastManager and addButtons
     * use it, so they only work once the dialog has been created.
     */
    Activity activity;

    InternalInAppMessage notificationMessage;
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
    private ButtonFactory buttonFactory;

    private LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(activity);
    }

    AlertDialog.Builder getBuilder() {
        return new AlertDialog.Builder(activity);
    }

    ButtonFactory getButtonFactory() {
        if (buttonFactory == null) {
            buttonFactory = new ButtonFactory(getActivity());
        }
        return buttonFactory;
    }

    LinearLayout getTableRow() {
        return new LinearLayout(activity, null);
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    /**
     * The only shown way to supply the message: onCreateDialog reads it from the arguments, so a
     * fragment made with the plain constructor has no arguments and fails there.
     */
    public static SMDialogFragment newInstance(InternalInAppMessage notificationMessage) {
        SMDialogFragment dialogFragment = new SMDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NOTIFICATION_ARGUMENT, notificationMessage);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        notificationMessage = (InternalInAppMessage) this.getArguments().getSerializable(NOTIFICATION_ARGUMENT);
        activity = this.getActivity();
        AlertDialog.Builder builder = getBuilder();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Stays null if inflation throws; the filling steps are then skipped and the dialog is
        // returned without the message layout.
        View dialogView = null;
        // inflate the dialog layout
        try {
            dialogView = inflater.inflate(R.layout.fragment_smdialog_material, null);
            builder.setView(dialogView);
        } catch (Exception e) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_creating_fragment_layout), e);
        }

        // This first dialog serves only to read the window decor padding; the dialog returned at
        // the end is a second one created from the same builder, which holds the same inflated
        // view.
        AlertDialog dialog = builder.create();
        View decorView = dialog.getWindow().getDecorView();

        if (dialogView != null) {
            // A failure in any step, such as a null body in addContent, skips the remaining steps
            // but still returns the dialog with whatever was filled in.
            try {
                // add the title
                addTitle(dialogView, notificationMessage);

                // add the content
                addContent(dialogView, notificationMessage);

                // add the buttons
                float usefulViewWidth = getScreenWidth() * SCREEN_WIDTH_PERCENTAGE - decorView.getPaddingLeft() - decorView.getPaddingRight();
                // usefulViewWidth is the dialog width minus the decor's side padding, e.g. a 1080
                // px screen gives 810, and padding of 24 on each side leaves 762 for buttons.
                addButtons(dialogView, notificationMessage, usefulViewWidth);
            } catch (Exception e) {
                SMLog.e("SM_SDK", getString(R.string.sm_error_creating_fragment_layout), e);
            }
        }

        return builder.create();
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        // Sets the window to the same three-quarter width, e.g. 810 px on a 1080 px screen, before
        // super.onResume; the height follows the content.
        dialog.getWindow().setLayout((int) (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE), WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    float getScreenWidth() {
        Point screenDimensions = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenDimensions);
        return screenDimensions.x;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Sent through the local manager, so only receivers registered in this app for this action
        // hear it, and it goes out before the base class dismisses.
        Intent intent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        getLocalBroadcastManager().sendBroadcast(intent);
        super.onDismiss(dialogInterface);
    }

    void addTitle(View dialogView, InternalInAppMessage notificationMessage) {
        TextView textView = (TextView) dialogView.findViewById(R.id.sm_dialog_title);
        // A null or empty title hides both the title view and the divider under it, so no blank
        // header remains.
        if (!TextUtils.isEmpty(notificationMessage.title)) {
            // add title to the view
            textView.setText(notificationMessage.title);
        } else {
            // remove the view and the separator
            textView.setVisibility(View.GONE);
            dialogView.findViewById(R.id.sm_dialog_upper_divider).setVisibility(View.GONE);
        }
    }

    void addContent(View dialogView, InternalInAppMessage notificationMessage) {
        TextView textView = (TextView) dialogView.findViewById(R.id.sm_dialog_message);
        // add message to the view
        textView.setText(notificationMessage.body.toString());
        // allow vertical scrolling
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    void addButtons(View dialogView, InternalInAppMessage notificationMessage, float usefulViewWidth) {
        Resources r = getResources();

        // if no button defined, we add a default OK button
        ButtonFactory buttonFactory = getButtonFactory();
        SMNotificationButton[] buttons;
        // A null or empty button list is replaced by a single OK button with the default action
        // and id "#", so every dialog shows at least one button.
        if (notificationMessage.buttons == null || notificationMessage.buttons.length == 0) {
            buttons = new SMNotificationButton[1];
            buttons[0] = new SMNotificationButton();
            buttons[0].action = ButtonFactory.BUTTON_ACTION_DEFAULT;
            buttons[0].id = "#";
            buttons[0].label = r.getString(R.string.button_ok);
        } else {
            buttons = notificationMessage.buttons;
        }

        // get button container
        LinearLayout buttonContainer = (LinearLayout) dialogView.findViewById(R.id.sm_dialog_button_container);

        LinearLayout row = null;

        // get correctly styled row params
        LinearLayout.LayoutParams tableRowParams = new LinearLayout.LayoutParams(
                getStyleHelper().getLayoutDimension(activity, android.R.attr.layout_width, R.style.Melvarel_Dialog_ButtonRow, WindowManager.LayoutParams.WRAP_CONTENT),
                WindowManager.LayoutParams.WRAP_CONTENT);

        // LayoutParams for buttons
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // These two params objects are shared by every row and every button, so a change to either
        // affects all of them.
        tableRowParams.weight = 1.0f;

        // determine how many buttons fit in a row on this device
        int maxButtonPerRow = getMaxButtonPerRow(buttonFactory, buttons, usefulViewWidth);

        // for each button, create it and add it where it belongs
        for (int i = 0; i < buttons.length; i++) {
            // With more than one button per row, a new row starts at each multiple of
            // maxButtonPerRow, e.g. five buttons at two per row give rows of 2, 2 and 1; with one
            // per row, row stays null and each button goes straight into the container.
            if (i % maxButtonPerRow == 0 && maxButtonPerRow > 1) {
                // new row, link it to the container
                row = getTableRow();
                row.setLayoutParams(tableRowParams);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.BOTTOM);
                buttonContainer.addView(row);
            }

            // create the button and add it to the current row or to the container
            Button button = buttonFactory.createButton(R.layout.sm_dialog_button, activity.getLayoutInflater(), buttons[i], notificationMessage, this);
            button.setLayoutParams(buttonParams);
            // never more than 2 lines of text for a button in a dialog
            button.setMaxLines(2);
            if (row != null) {
                row.addView(button);
            } else {
                buttonContainer.addView(button);
            }
        }
    }

    /**
     * More than one button per row only when the widest button is no wider than the possible
     * width of a button; then floor(width / widest), e.g. 762 / 250 = 3.048 gives 3.
     */
    int getMaxButtonPerRow(ButtonFactory buttonFactory, SMNotificationButton[] buttons, float usefulViewWidth) {
        float[] maxWidths = buttonFactory.getButtonMaxWidths(R.layout.sm_dialog_button, activity.getLayoutInflater(), usefulViewWidth, buttons, R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);
        float possibleMaxWidth = maxWidths[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH];
        float actualMaxWidth = maxWidths[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH];
        int maxButtonPerRow = 1;
        if (!(actualMaxWidth > possibleMaxWidth)) {
            // If the widest button measures 0, the float division gives infinity and the cast
            // yields Integer.MAX_VALUE, so all buttons share one row.
            maxButtonPerRow = (int) Math.floor(usefulViewWidth / actualMaxWidth);
        }

        return maxButtonPerRow;
    }
}
