/*
 * Records a response to a message carrying text, raw media bytes or both, reusing the button-click
 * fields with the label fixed to "Response" and the action set to MediaEvent. Only the text-only
 * constructor sets mediaSent, and the media-only one sets text to an empty string rather than
 * null. Serialization appends this class's own version and fields after the whole button-click
 * section.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Hashtable;

class SMEventMedia extends SMEventButtonClick {
    static final long serialVersionUID = 1l;
    /**
     * Hides the parent's smVersion, so each class level writes its own version value into its own
     * part of the stream.
     */
    double smVersion = 1.3;

    /**
     * Starts empty and no constructor sets it, so only readExternal changes it.
     */
    String medias = "";
    byte[] media;
    String text;
    boolean mediaSent = false;

    public SMEventMedia() {
        super();
    }

    public SMEventMedia(String btnId, String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options, Hashtable<String, String> btnData, String inputText) {
        super(btnId, "Response", messageID, type, options, btnData);
        Action = SMEventActionEnum.MediaEvent;

        text = inputText;
        mediaSent = true;
    }

    public SMEventMedia(String btnId, String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options, Hashtable<String, String> btnData, byte[] inputMedia) {
        super(btnId, "Response", messageID, type, options, btnData);
        Action = SMEventActionEnum.MediaEvent;
        media = inputMedia;
        text = "";
    }

    public SMEventMedia(String btnId, String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options, Hashtable<String, String> btnData, byte[] inputMedia, String inputText) {
        super(btnId, "Response", messageID, type, options, btnData);
        Action = SMEventActionEnum.MediaEvent;
        media = inputMedia;
        text = inputText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventMedia that = (SMEventMedia) o;

        if (mediaSent != that.mediaSent) return false;
        // Media is compared by byte content rather than array identity, and hashCode matches this
        // through Arrays.hashCode.
        if (!Arrays.equals(media, that.media)) return false;
        if (medias != null ? !medias.equals(that.medias) : that.medias != null) return false;
        return text != null ? text.equals(that.text) : that.text == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (media != null ? Arrays.hashCode(media) : 0);
        result = 31 * result + (medias != null ? medias.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (mediaSent ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        media = (byte[]) in.readObject();
        medias = (String) in.readObject();
        text = (String) in.readObject();
        // mediaSent was written as a boxed Boolean, so it is read as an object and unboxed; the
        // order must stay media, medias, text, mediaSent as in writeExternal.
        mediaSent = (Boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(media);
        out.writeObject(medias);
        out.writeObject(text);
        out.writeObject(mediaSent);
    }
}
