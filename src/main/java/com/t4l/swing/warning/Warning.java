package com.t4l.swing.warning;

import com.t4l.i18n.LocalizedString;

import java.io.Serializable;
import java.util.Objects;

/**
 *  A warning with a localized text, a localized collective text that
 *  groups warnings of the same kind, and a flag telling whether
 *  submitting is still possible.
 */

public class Warning implements Serializable {

    private static final long serialVersionUID = 1L;

    final LocalizedString collectiveText, text;

    final boolean canSubmit;
    
    /**
     *  Create a warning with given text. This text is also used as its
     *  collective text.
     */

    public Warning(LocalizedString text, boolean canSubmit) {
        // The same object serves as both the text and the collective text.
        this(text, text, canSubmit);
    }

    /**
     * Note the argument order: the text key comes first, then the collective key.
     */
    public Warning(String textKey, String collectiveTextKey, boolean canSubmit) {
        collectiveText = new LocalizedString.Basic(collectiveTextKey);
        text = new LocalizedString.Basic(textKey);
        this.canSubmit = canSubmit;
    }
    
    public Warning(LocalizedString text, LocalizedString collectiveText, boolean canSubmit) {
        this.collectiveText = collectiveText;
        this.text = text;
        this.canSubmit = canSubmit;
    }

    /**
     *  Get the collective text of this warning, shared by warnings
     *  of the same kind.
     */

    public LocalizedString getCollectiveText() { return collectiveText; }

    /**
     *  Get the text of this warning.
     */
    
    public LocalizedString getText() { return text; }

    /**
     *  Return a string version of this warning, for debugging.
     */

    public String toString() {
        return "Warning[ text=\"" + text +
            "\", collectiveText=\"" + collectiveText + "\" canSubmit = " + canSubmit + " ]";
    }

    public boolean canSubmit() {
        return canSubmit;
    }
    
    /**
     * Hashes the same three fields that equals compares, so equal warnings hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(text, collectiveText, canSubmit);
    }
    
    @Override
    public boolean equals(Object obj) {
        // This also rejects null. Subclass instances can compare equal to a Warning.
        if (!(obj instanceof Warning)) {
            return false;
        }
        Warning other = (Warning)obj;
        return Objects.equals(text, other.text) && Objects.equals(collectiveText, other.collectiveText) && Objects.equals(canSubmit, other.canSubmit);
    }
}
