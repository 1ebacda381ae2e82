package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Vertical list of the HTML items for a category.
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment
{
    LinearLayoutManager getLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        return new LinearLayoutManager(context, orientation, reverseLayout);
    }

    IACHtmlLayoutAdapter getIACHtmlLayoutAdapter(Activity activity, SMInAppContentHtmlFragment fragment, ArrayList<SMInAppContent> contents)
    {
        return new IACHtmlLayoutAdapter(activity, fragment, contents);
    }

    /**
     * Gets a fragment with a RecyclerView displaying the different HTML content.
     *    No limit of HTML content (count = -1)
     *
     * @param category The category of the HTML content.
     * @return A fragment with the different HTML content for the given category
     */
    public static SMInAppContentHtmlFragment newInstance(String category)
    {
        return newInstance(category, -1);
    }

    /**
     * Gets a fragment with a RecyclerView displaying the different HTML content.
     *
     * @param category The category of the HTML content.
     * @param count The amount of HTML content to display (-1 for all)
     * @return A fragment with the different HTML content for the given category
     */
    public static SMInAppContentHtmlFragment newInstance(String category, int count)
    {
        // Returns null rather than throwing on invalid arguments or a failed initialisation, so
        // callers must check for null.
        SMInAppContentHtmlFragment fragment = null;

        try
        {
            if(category == null)
            {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
            else if(count < -1 || count == 0)
            {
                SMLog.d("SM_SDK", "Argument 'count' is invalid");
            }
            else
            {
                fragment = new SMInAppContentHtmlFragment();
                initialiseFragment(fragment, SMContentType.Html, category, count);
            }
        }
        catch(Exception e)
        {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container)
    {
        View content = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);

        RecyclerView htmlContent = (RecyclerView) content.findViewById(R.id.sm_inappcontent_recycler_view);
        LinearLayoutManager llm = getLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        IACHtmlLayoutAdapter adapter = getIACHtmlLayoutAdapter(getActivity(), this, contents);

        htmlContent.setLayoutManager(llm);
        htmlContent.setAdapter(adapter);
        // Tells RecyclerView that changes to the items do not alter its own size.
        htmlContent.setHasFixedSize(true);

        return content;
    }

    @Override
    void executeRefresh(View fragmentView)
    {
        RecyclerView recyclerView = (RecyclerView)fragmentView.findViewById(R.id.sm_inappcontent_recycler_view);
        // A new adapter is built on each refresh, so the whole list is rebound with the new
        // contents.
        IACHtmlLayoutAdapter htmlLayoutAdapter = getIACHtmlLayoutAdapter(getActivity(), this, contents);
        recyclerView.setAdapter(htmlLayoutAdapter);
    }
}
