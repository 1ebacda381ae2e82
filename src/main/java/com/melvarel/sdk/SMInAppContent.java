/*
 * Holds one in-app content item: text, category, content type, links, dates, display mode, seen
 * state and an optional downloaded image. It is built either from a JSON string whose keys are all
 * optional, or through Java serialization, which writes a version number first and reads the newer
 * fields only when the stored version allows. Equality and hashing use the id alone, so two items
 * with the same id compare equal whatever their other fields hold.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

public class SMInAppContent extends BaseMessage implements Externalizable
{
    static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal; readExternal compares the stored value with 1.5 to decide
     * whether the fields added at that version follow.
     */
    private double smVersion = 1.5;
    public enum DisplayMode { OnlyOnce, UntilReplaced }

    String category = "";
    SMContentType type;
    SMLink[] links = null;
    long creation;
    long expiration;
    DisplayMode displayMode;
    /**
     * seen is serialized, but firstSeenInCurrentSession is not, so it is false after every
     * readExternal.
     */
    boolean seen = false;
    boolean firstSeenInCurrentSession = false;
    boolean toBeDownloaded = false;
    /**
     * Transient, yet writeExternal stores it explicitly as a byte array through BitmapHelper and
     * readExternal rebuilds it from those bytes.
     */
    transient Bitmap image = null;

    public SMInAppContent()
    {
    }

    /**
     * Only keys inside the nested "sm" object are read; without "sm" every field keeps its
     * default, logicalType included. A parse error is logged and swallowed, so fields assigned
     * before the failing key keep their values and the rest stay at their defaults.
     */
    public SMInAppContent(String contentAsString)
    {
        final Gson gson = new Gson();

        try
        {
            JSONObject obj = new JSONObject(contentAsString);

            if (!obj.isNull("sm"))
            {
                JSONObject smObject = obj.getJSONObject("sm");

                if (!smObject.isNull("title")) { title = smObject.getString("title"); }
                if (!smObject.isNull("body")) { body = smObject.getString("body"); }
                if (!smObject.isNull("id")) { id = smObject.getString("id"); }
                if (!smObject.isNull("type")) { type = SMContentType.fromInteger(smObject.getInt("type")); }
                if (!smObject.isNull("category")) { category = smObject.getString("category"); }
                if (!smObject.isNull("creation")) { creation = smObject.getLong("creation"); }
                if (!smObject.isNull("expiration")) { expiration = smObject.getLong("expiration"); }
                if (!smObject.isNull("display-mode"))
                {
                    // Example: "display-mode": 2 gives UntilReplaced, as does any value other than
                    // 0.
                    if (smObject.getInt("display-mode") != 0) // 0 means once
                    {
                        displayMode = DisplayMode.UntilReplaced;
                    }
                    else
                    {
                        displayMode = DisplayMode.OnlyOnce;
                    }
                }

                if (!smObject.isNull("data"))
                {
                    // data and lnks arrive as strings and are parsed a second time with Gson, into
                    // a string map and an SMLink array; an empty string leaves data unchanged and
                    // links null.
                    String dataAsString = smObject.getString("data");
                    if (!TextUtils.isEmpty(dataAsString))
                    {
                        data = gson.fromJson(dataAsString, new TypeToken<Hashtable<String, String>>(){}.getType());
                    }
                }

                if (!smObject.isNull("lnks"))
                {
                    String linksAsString = smObject.getString("lnks");
                    if (!TextUtils.isEmpty(linksAsString))
                    {
                        links = gson.fromJson(linksAsString, SMLink[].class);
                    }
                }

                if (!smObject.isNull("download"))
                {
                    int download = smObject.getInt("download");
                    // Only the value 1 turns downloading on; 0, 2 or any other number gives false.
                    toBeDownloaded = (download == 1);
                }

                // Set last, so it is reached only when every earlier key parsed without error.
                logicalType = LogicalType.inAppContent;
            }
        }
        catch (Exception ex)
        {
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    BitmapHelper getBitmapHelper()
    {
        return new BitmapHelper();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // The exact class has to match, so a subclass instance never equals an SMInAppContent.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        SMInAppContent that = (SMInAppContent)o;
        // Only ids are compared, so the fragment's refresh, which compares content lists with
        // ArrayList.equals, treats items with the same id as unchanged.
        return id.equals(that.id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads must follow exactly the order and types used in writeExternal, or the casts fail
        // or values land in the wrong fields.
        double readSMVersion = (Double)in.readObject();
        title = (String)in.readObject();
        // Assigned without a cast, so whatever object was stored is kept; getBody casts it to
        // String.
        body = in.readObject();
        id = (String)in.readObject();
        type = (SMContentType)in.readObject();
        category = (String)in.readObject();
        creation = (Long)in.readObject();
        expiration = (Long)in.readObject();
        logicalType = (LogicalType)in.readObject();
        displayMode = (DisplayMode)in.readObject();
        seen = (Boolean)in.readObject();
        data = (Hashtable<String, String>)in.readObject();
        links = (SMLink[])in.readObject();

        // A stream written below 1.5, for example 1.4, ends after links, leaving toBeDownloaded
        // false and image null.
        if(readSMVersion >= 1.5)
        {
            toBeDownloaded = (Boolean)in.readObject();
            // Always written, as null bytes when there is no image.
            image = getBitmapHelper().getBitmapFromByteArray((byte[])in.readObject());
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The version goes first so readExternal knows how many fields follow; a field added later
        // has to come after the image and be read under a higher version check for older streams
        // to stay readable.
        out.writeObject(smVersion);
        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(id);
        out.writeObject(type);
        out.writeObject(category);
        out.writeObject(creation);
        out.writeObject(expiration);
        out.writeObject(logicalType);
        out.writeObject(displayMode);
        out.writeObject(seen);
        out.writeObject(data);
        out.writeObject(links);
        out.writeObject(toBeDownloaded);
        out.writeObject(getBitmapHelper().getByteArrayFromBitmap(image));
    }

    /**
     *
     * @return The ID of the InAppContent
     */
    public String getId()
    {
        return id;
    }

    /**
     *
     * @return The title of the InAppContent
     */
    public String getTitle()
    {
        return title;
    }

    /**
     *
     * @return The body ( HTML body / url ) of the InAppContent.
     */
    public String getBody()
    {
        return (String)body;
    }

    /**
     *
     * @return The links attached to the InAppContent.
     */
    public SMLink[] getLinks()
    {
        return links;
    }

    /**
     *
     * @return The type of the InAppContent ( Html / Url / Image )
     */
    public SMContentType getType()
    {
        return type;
    }

    /**
     *
     * @return The category of the InAppContent.
     */
    public String getCategory()
    {
        return category;
    }

    /**
     *
     * @return The display mode of the InAppContent.
     */
    public DisplayMode getDisplayMode()
    {
        return displayMode;
    }

    /**
     *
     * @return The creation date of the InAppContent.
     */
    public long getCreationDate()
    {
        return creation;
    }

    /**
     *
     * @return The expiration date of the InAppContent.
     */
    public long getExpirationDate()
    {
        return expiration;
    }

    /**
     *
     * @return Whether the user already saw the InAppContent.
     */
    public boolean hasBeenSeen()
    {
        return seen;
    }

    /**
     *
     * @return Whether the InAppContent was first seen in the current session.
     */
    public boolean hasBeenFirstSeenInCurrentSession()
    {
        return firstSeenInCurrentSession;
    }

    /**
     *
     * @return If downloaded, the image is returned. Null if not downloaded.
     */
    @Nullable
    public Bitmap getImage()
    {
        // The JSON constructor never sets the image; it is non-null only after readExternal
        // restored one or other code set the field.
        return image;
    }
}
