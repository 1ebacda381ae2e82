/*
 * Base dialog fragment that shows in-app content of one type and category. A subclass factory
 * calls initialiseFragment, which stores type, category and count in the arguments and loads
 * matching content at once. onCreateView reads the arguments back, restores the full-screen flag
 * and content list after recreation, and asks the subclass for its view. Either show overload
 * turns on full-screen styling and a close button. refresh reloads content and redraws through the
 * subclass, and sendOpenEvent reports unseen items.
 */
package com.melvarel.sdk;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class SMInAppContentFragment extends DialogFragment
{
    /**
     * Keys into the saved-state bundle; the static keys below name the fragment arguments.
     */
    final String CONTENT = "Content";
    final String IS_FULL_SCREEN = "IsFullScreen";

    static final String CONTENT_TYPE = "ContentType";
    static final String CONTENT_CATEGORY = "ContentCategory";
    static final String CONTENT_COUNT = "ContentCount";

    /**
     * Set only by the show overloads, so a fragment added without show keeps false and gets no
     * close button.
     */
    boolean fullScreen = false;

    /**
     * Defaults until initialiseFragment or onCreateView fill them; a count of -1 asks for all
     * content, as the HTML factory passes.
     */
    int count = 1;
    String category = null;
    SMContentType type = null;
    ArrayList<SMInAppContent> contents = null;

    private WebServiceManager webServiceManager;

    InAppContentManager getInAppContentManager()
    {
        return new InAppContentManager();
    }

    ButtonFactory getButtonFactory()
    {
        return new ButtonFactory(getActivity());
    }

    /**
     * Built lazily from getActivity(), which returns null while the fragment is detached, so the
     * first call should come while it is attached.
     */
    WebServiceManager getWebServiceManager()
    {
        if (webServiceManager == null)
        {
            webServiceManager = new WebServiceManager(getActivity());
        }

        return webServiceManager;
    }

    SMEventPushOpened getEventPushOpened(String id, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode)
    {
        return new SMEventPushOpened(id, data, displayMode);
    }

    /**
     * Type, category and count go into the arguments so they survive recreation; contents is
     * loaded here, so a fragment with no matching content still exists, but hasContent is false
     * and show does nothing.
     */
    static void initialiseFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count)
    {
        Bundle args = new Bundle();
        args.putInt(CONTENT_TYPE, type.getValue());
        args.putString(CONTENT_CATEGORY, category);
        args.putInt(CONTENT_COUNT, count);
        fragment.setArguments(args);
        fragment.contents = fragment.getInAppContentManager().getUsableContent(category, type, count);
        fragment.count = count;
        fragment.category = category;
        fragment.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = null;
        Bundle args = getArguments();
        SMContentType contentType = SMContentType.fromInteger(args.getInt(CONTENT_TYPE));

        type = contentType;
        count = args.getInt(CONTENT_COUNT);
        category = args.getString(CONTENT_CATEGORY);

        // After recreation the fields start over, so the content list and full-screen flag come
        // back from the bundle written in onSaveInstanceState, not from a new lookup.
        if (savedInstanceState != null)
        {
            fullScreen = savedInstanceState.getBoolean(IS_FULL_SCREEN);
            contents = (ArrayList<SMInAppContent>)savedInstanceState.getSerializable(CONTENT);
        }

        // With no type or no content the method returns null and the fragment has no view; an
        // error while building the view is logged and can also leave it null.
        if (contentType != null && hasContent())
        {
            try
            {
                content = getInitialisedView(inflater, container);

                if(fullScreen)
                {
                    ImageButton imageButton = (ImageButton) content.findViewById(R.id.sm_close_button);
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dismiss();
                        }
                    });
                }
            }
            catch(Exception e)
            {
                SMLog.e("SM_SDK", getString(R.string.sm_error_iac_creating_fragment_layout), e);
            }
        }
        else
        {
            SMLog.d("SM_SDK", getString(R.string.sm_iac_no_content, category));
        }

        return content;
    }

    abstract View getInitialisedView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(IS_FULL_SCREEN, fullScreen);
        outState.putSerializable(CONTENT, contents);
        superOnSaveInstanceState(outState);
    }

    void superOnSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both overloads check for content first; without it they log and skip showing, and the
     * transaction overload returns -1 instead of a back-stack id.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        if(hasContent())
        {
            fullScreen = true;
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);
            superShow(manager, tag);
        }
        else
        {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", category));
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag)
    {
        if (hasContent())
        {
            fullScreen = true;
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);
            return superShow(transaction, tag);
        }
        else
        {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", category));
        }

        return -1;
    }

    void superShow(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }

    int superShow(FragmentTransaction transaction, String tag)
    {
        return super.show(transaction, tag);
    }

    public boolean hasContent()
    {
        return contents != null && contents.size() > 0;
    }

    public String getContentCategory()
    {
        return category;
    }

    public SMContentType getContentType()
    {
        return type;
    }

    public int getContentCount()
    {
        return contents == null ? 0 :contents.size();
    }

    /**
     * Looks content up again with the stored category, type and count. A null result is ignored,
     * and an equal list (same ids in the same order) causes no redraw. A changed list is stored
     * even when the fragment is hidden or the list is empty, but executeRefresh runs only when the
     * fragment is visible, has content and has a view. Example: ids [a, b] becoming [b, a]
     * redraws, while a new body under the same ids does not.
     */
    public void refresh()
    {
        try
        {
            ArrayList<SMInAppContent> currentContent = getInAppContentManager().getUsableContent(category, type, count);

            if(currentContent != null)
            {
                if (!currentContent.equals(contents))
                {
                    contents = currentContent;

                    if (isVisible() && hasContent())
                    {
                        View fragmentView = getView();

                        if (fragmentView != null)
                        {
                            executeRefresh(fragmentView);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
        }
    }

    abstract void executeRefresh(View fragmentView);

    /**
     * Only content not yet seen sends the opened event, followed by markAsSeen, so later view
     * builds and refreshes skip it once its seen flag is set.
     */
    void sendOpenEvent(SMInAppContent smInAppContent)
    {
        if(!smInAppContent.hasBeenSeen())
        {
            SMEventPushOpened smEventPushOpened = getEventPushOpened(smInAppContent.getId(), smInAppContent.data, smInAppContent.getDisplayMode());

            getWebServiceManager().sendEvent(smEventPushOpened);
            getInAppContentManager().markAsSeen(smInAppContent);
        }
    }
}
