package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the first image item for a category. A tap passes its first link to ButtonFactory.
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener
{
    /**
     * Gets a Fragment with an image displayed on it
     *
     * @param category The type of image content to fetch.
     * @return An SMInAppContentImageFragment containing the image to display
     */
    public static SMInAppContentImageFragment newInstance(String category)
    {
        SMInAppContentImageFragment fragment = null;

        try
        {
            if (category == null)
            {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
            else
            {
                fragment = new SMInAppContentImageFragment();
                // With count 1, only the first usable item is loaded.
                initialiseFragment(fragment, SMContentType.Image, category, 1);
            }
        }
        catch (Exception e)
        {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container)
    {
        View content = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        SMInAppContent c = contents.get(0);
        SMWebView imageSMWebView = (SMWebView)content.findViewById(R.id.sm_inappcontent_web_view);

        // A stored bitmap replaces the web view. Otherwise body is loaded as the image address.
        if (c.image != null) // If already downloaded
        {
            ImageView imageView = (ImageView)content.findViewById(R.id.sm_inappcontent_image_view);
            imageSMWebView.setVisibility(View.GONE);
            imageView.setImageBitmap(c.image);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnTouchListener(this);
        }
        else // Fetch from the Internet
        {
            imageSMWebView.loadImage(c.body.toString());
            imageSMWebView.setOnTouchListener(this);
        }

        // Called on every view creation; sendOpenEvent skips items already seen.
        sendOpenEvent(c);

        return content;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a finger release counts as a click. Returning true consumes every touch.
        // A refresh may have left no content, and then a tap does nothing.
        if (event.getAction() == MotionEvent.ACTION_UP && hasContent())
        {
            SMInAppContent c = contents.get(0);
            if (c.links != null && c.links.length > 0)
                getButtonFactory().onButtonClick(c.links[0], c);
        }

        return true;
    }

    @Override
    void executeRefresh(View fragmentView)
    {
        SMWebView imageSMWebView = (SMWebView)fragmentView.findViewById(R.id.sm_inappcontent_web_view);
        // Refresh always reloads through the web view from body, even if a bitmap was shown
        // before; the web view then replaces the bitmap.
        fragmentView.findViewById(R.id.sm_inappcontent_image_view).setVisibility(View.GONE);
        imageSMWebView.setVisibility(View.VISIBLE);
        imageSMWebView.setOnTouchListener(this);
        imageSMWebView.loadImage(contents.get(0).body.toString());
        sendOpenEvent(contents.get(0));
    }
}
