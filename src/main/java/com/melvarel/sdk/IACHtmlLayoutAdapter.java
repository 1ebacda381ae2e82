/*
 * Shows a list of in-app contents as cards, each with a title, an HTML-rendered body and up to two
 * link buttons. onCreateViewHolder inflates the card layout and records the parent's width.
 * onBindViewHolder later gives that width to ButtonFactory to decide whether two buttons fit side
 * by side. Button clicks go to a ButtonFactory created on first need. Each bind reports the
 * content to the fragment through sendOpenEvent, so a position bound again after scrolling is
 * reported again.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {
    /**
     * Looks up the card's child views once, at creation, so binding only sets their contents.
     */
    static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        CardView view;
        TextView title, body;
        /**
         * The parent's width at the moment this holder was created, used later to measure the link
         * buttons.
         */
        int availableWidth;
        LinearLayout buttonContainer;
        Button firstButton;
        Button secondButton;

        public IACHtmlViewHolder(View v, int availableWidth) {
            super(v);
            view = (CardView) v;
            title = (TextView) v.findViewById(R.id.sm_iac_html_title);
            body = (TextView) v.findViewById(R.id.sm_iac_html_body);

            this.availableWidth = availableWidth;

            buttonContainer = (LinearLayout) v.findViewById(R.id.sm_iac_html_button_container);

            firstButton = (Button) v.findViewById(R.id.sm_iac_html_first_button);
            secondButton = (Button) v.findViewById(R.id.sm_iac_html_second_button);
        }
    }

    private ButtonFactory buttonFactory;
    ArrayList<SMInAppContent> contents;
    SMInAppContentFragment fragment;
    Activity activity;

    LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * Created only when a bound content has a non-null links array, and it uses the adapter's
     * activity.
     */
    ButtonFactory getButtonFactory() {
        if (buttonFactory == null)
            buttonFactory = new ButtonFactory(activity);
        return buttonFactory;
    }

    IACHtmlViewHolder getIACHtmlViewHolder(View v, int availableWidth) {
        return new IACHtmlViewHolder(v, availableWidth);
    }

    public IACHtmlLayoutAdapter(Activity activity, SMInAppContentFragment fragment, ArrayList<SMInAppContent> contents) {
        this.activity = activity;
        this.fragment = fragment;
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public void onBindViewHolder(IACHtmlViewHolder holder, int position) {
        // Final because the click listeners below capture it.
        final SMInAppContent content = contents.get(position);

        holder.title.setText(content.title);
        // The one-argument fromHtml is deprecated from N on. The legacy mode flag keeps the
        // rendering the same on both paths.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            holder.body.setText(Html.fromHtml(content.body.toString()));
        else
            holder.body.setText(Html.fromHtml(content.body.toString(), Html.FROM_HTML_MODE_LEGACY));

        // A recycled holder may still show the buttons of the card it showed before.
        holder.firstButton.setVisibility(View.GONE);
        holder.secondButton.setVisibility(View.GONE);
        // When links is null, both buttons stay hidden and only the open event at the end is sent.
        if (content.links != null) {
            final ButtonFactory buttonFactory = getButtonFactory();
            switch (content.links.length) {
                // The early return is needed because falling through would read links[0] from an
                // empty array. The buttons were already hidden above.
                case 0:
                    fragment.sendOpenEvent(content);
                    return;
                // A single link only needs the first button, which is set up after the switch.
                case 1:
                    break;
                // Two or more links show only the first two. Any extra entries are ignored.
                default:
                    // Measures the labels with the link layout and styles against the holder's
                    // width. The returned array is read through the ButtonFactory index constants.
                    float[] sizeInPixels = buttonFactory.getButtonMaxWidths(
                            R.layout.sm_iac_link,
                            activity.getLayoutInflater(),
                            holder.availableWidth,
                            content.links,
                            R.style.Melvarel_InAppContents_Html_CardLinkContainer,
                            R.style.Melvarel_InAppContents_Html_CardLink);

                    // The buttons are stacked vertically when the widest one exceeds the possible
                    // width; otherwise they stay side by side.
                    holder.buttonContainer.setOrientation(sizeInPixels[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH] > sizeInPixels[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH] ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

                    holder.secondButton.setVisibility(View.VISIBLE);
                    holder.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonFactory.onButtonClick(content.links[1], content);
                        }
                    });
                    holder.secondButton.setText(content.links[1].label);
            }

            // Reached for every non-empty links array. links[0] always fills the first button.
            holder.firstButton.setVisibility(View.VISIBLE);
            holder.firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonFactory.onButtonClick(content.links[0], content);
                }
            });
            holder.firstButton.setText(content.links[0].label);
        }
        fragment.sendOpenEvent(content);
    }

    @Override
    public IACHtmlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // parent.getWidth() is 0 if the RecyclerView has not been laid out yet, and that value
        // stays with this holder for as long as it is reused.
        return getIACHtmlViewHolder(getLayoutInflater(parent.getContext())
                .inflate(R.layout.iac_html_card_layout, parent, false), parent.getWidth());
    }
}
