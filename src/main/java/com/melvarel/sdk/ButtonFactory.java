/*
 * Builds the buttons shown in SDK notifications and runs their actions when they are tapped.
 * createButton inflates a layout and ties it to a logical SMNotificationButton; on click it calls
 * onButtonClick, then dismisses the optional dialog. onButtonClick reports the click to the
 * platform, dispatches on the button's action code to device, broadcast or response-activity
 * handlers, and finally broadcasts SMEventButtonClicked with the button. getButtonMaxWidths gives
 * layout code two widths to compare: the room each of two side-by-side buttons could get, and the
 * width the widest label needs.
 */
package com.melvarel.sdk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.util.Hashtable;

class ButtonFactory {
    /**
     * Action codes matched against SMNotificationButton.action in onButtonClick. DEFAULT and
     * JOURNEY_MAP have no case there, so such buttons only send the click event and the final
     * broadcast.
     */
    final static int BUTTON_ACTION_DEFAULT = 0;
    final static int BUTTON_ACTION_PHONE = 1;
    final static int BUTTON_ACTION_SMS = 2;
    final static int BUTTON_ACTION_EMAIL = 3;
    final static int BUTTON_ACTION_BROWSER = 4;
    final static int BUTTON_ACTION_APP = 5;
    final static int BUTTON_ACTION_OPEN_STORE = 6;
    final static int BUTTON_ACTION_EVENT = 7;
	final static int BUTTON_ACTION_RETURN_TEXT = 8;
	final static int BUTTON_ACTION_RETURN_PICTURE = 9;
	final static int BUTTON_ACTION_RETURN_TEXTPICTURE = 10;
    final static int BUTTON_ACTION_PASSBOOK = 11;
    final static int BUTTON_ACTION_JOURNEY_MAP = 12;
    final static int BUTTON_ACTION_DEEP_LINK = 13;

    // Indexes in the array returned by getButtonMaxWidths()
    final static int BUTTON_POSSIBLE_MAX_WIDTH = 0;
    final static int BUTTON_ACTUAL_MAX_WIDTH = 1;

    Context context;

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Each call returns a new manager bound to the context given to the constructor.
     */
    WebServiceManager getWebServiceManager() {
        return new WebServiceManager(context);
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager(context);
    }

    SMEventButtonClick getSMEventButtonClick(String id, String name, String notificationID, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData) {
        return new SMEventButtonClick(id, name, notificationID, logicalType, messageData, buttonData);
    }

    LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    StyleHelper getStyleHelper() { return new StyleHelper(); }

    public ButtonFactory(Context context) {
        this.context = context;
    }

    public Button createButton(int buttonLayout, LayoutInflater inflater, final SMNotificationButton logicalButton, final BaseMessage baseMessage, final DialogFragment dialogFragment) {
        Button b = (Button) inflater.inflate(buttonLayout, null);
        // The view id is the hash of the button's string id, so two buttons with equal ids get the
        // same view id.
        b.setId(logicalButton.id.hashCode());
        b.setText(logicalButton.label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before the dialog is dismissed; with a null dialogFragment only
                // the action runs.
                onButtonClick(logicalButton, baseMessage);
                if (dialogFragment != null)
                    dialogFragment.dismiss();
            }
        });

        return b;
    }

    public float[] getButtonMaxWidths(int buttonLayout, LayoutInflater inflater, float notificationWidth, SMNotificationButton[] buttons, int defaultStyle, int newStyle) {
        StyleHelper styleHelper = getStyleHelper();
        // A throwaway inflated button supplies the Paint, so labels are measured with the text
        // settings of the same layout.
        Button b = (Button) inflater.inflate(buttonLayout, null);
        Paint paint = b.getPaint();

        float[] result = new float[] {0, 0};

        // Possible max width
        int padding1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, defaultStyle, 0);
        // For each side, the uniform padding or margin is used when it is positive; otherwise the
        // left and right values are added. defaultStyle gives the first set and newStyle the
        // second.
        int paddingLeft1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, defaultStyle, 0);
        int paddingRight1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, defaultStyle, 0);
        int margin1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, defaultStyle, 0);
        int marginLeft1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, defaultStyle, 0);
        int marginRight1 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, defaultStyle, 0);

        int padding2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, newStyle, 0);
        int paddingLeft2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, newStyle, 0);
        int paddingRight2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, newStyle, 0);
        int margin2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, newStyle, 0);
        int marginLeft2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, newStyle, 0);
        int marginRight2 = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, newStyle, 0);

        // Take the notification width, subtract the defaultStyle margins and padding and the
        // newStyle margins, then halve it. Example: width 600, margin1 10, padding1 0 with 8 left
        // and 8 right, and margin2 4 give (600 - 20 - 16 - 8) / 2 = 278.
        result[BUTTON_POSSIBLE_MAX_WIDTH] =
                ((notificationWidth
                        - (margin1 > 0 ? margin1 * 2 : marginLeft1 + marginRight1)
                        - (padding1 > 0 ? padding1 * 2: paddingLeft1 + paddingRight1)
                        - (margin2 > 0 ? margin2 * 2 : marginLeft2 + marginRight2)) / 2);

        // Real max width
        float maxWidth = 0;
        // The widest label decides, and 35 px is added to each label's width. An empty buttons
        // array leaves only the newStyle padding in the actual width.
        for (int i = 0; i < buttons.length; i++) {
            // Text width plus a fixed 35 pixels
            float textWidth = paint.measureText(buttons[i].label) + 35;
            if (textWidth > maxWidth)
                maxWidth = textWidth;
        }
        // The newStyle padding is added once. A 100 px label with padding2 6 gives 100 + 35 + 12 =
        // 147.
        result[BUTTON_ACTUAL_MAX_WIDTH] = maxWidth + (padding2 > 0 ? padding2 * 2 :paddingLeft2 + paddingRight2);
        return result;
    }

    public void onButtonClick(SMNotificationButton button, BaseMessage baseMessage) {
        // A button whose id is "#" skips the click event but still runs its action and the final
        // broadcast.
        WebServiceManager wsm = getWebServiceManager();
        DeviceManager dm = getDeviceManager();

        // Click
        if (!button.id.equals("#"))
            wsm.sendEvent(getSMEventButtonClick(button.id, button.label, baseMessage.id, baseMessage.logicalType, baseMessage.data, button.data));

        // Processing button
        switch (button.action) {
            case BUTTON_ACTION_PHONE:
                dm.executePhoneCall(button.value);
                break;
            case BUTTON_ACTION_SMS:
                dm.openSMS(button.value);
                break;
            case BUTTON_ACTION_EMAIL:
                dm.openEmail(button.value);
                break;
            case BUTTON_ACTION_BROWSER:
                dm.openBrowser(button.value);
                break;
            case BUTTON_ACTION_APP:
                dm.openApp(button.value);
                break;
            case BUTTON_ACTION_OPEN_STORE:
                // An empty or null value opens the store page of this app's own package.
                dm.openStore((button.value == null || button.value.equals("")) ? context.getPackageName() : button.value);
                break;
            case BUTTON_ACTION_EVENT:
                // The button value becomes the broadcast action, delivered only inside this
                // process through LocalBroadcastManager.
                Intent i = new Intent(button.value);
                SMLog.i("SM_SDK", "Sending broadcast " + button.value);
                LocalBroadcastManager bm = getLocalBroadcastManager();
                bm.sendBroadcast(i);
                break;
	        case BUTTON_ACTION_RETURN_TEXT:
	        case BUTTON_ACTION_RETURN_PICTURE:
	        case BUTTON_ACTION_RETURN_TEXTPICTURE:
		        // For these three actions a message that is not a NotificationMessage gets no
		        // response screen, but the click event and final broadcast still go out.
		        if (baseMessage instanceof NotificationMessage) {
			        // The response activity expects a notification
			        Intent intent = new Intent(context, SMResponseActivity.class);
			        intent.putExtra("Notification", (NotificationMessage) baseMessage);
			        intent.putExtra("NotificationButtonID", button.id);
			        context.startActivity(intent);
		        }
		        break;
            case BUTTON_ACTION_PASSBOOK:
                dm.openPassbook(button.value);
                break;
            // Deep linking
            case BUTTON_ACTION_DEEP_LINK:
                // Deep links go to the same opener as browser links.
                dm.openBrowser(button.value);
                break;
        }

        // Send a broadcast to the application to tell it a button was pressed
        Intent i = new Intent("SMEventButtonClicked");
        i.putExtra("SMDataButton", button);
        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked");
        LocalBroadcastManager bm = getLocalBroadcastManager();
        bm.sendBroadcast(i);
    }
}
