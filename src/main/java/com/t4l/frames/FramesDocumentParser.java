/*
 * Opens a document file. When FRWindow.isVB2Doc identifies the file, it is read as zipped XML into
 * a VBAnimation and converted to a VisualTreeAnimation, with the task description (if any) updated
 * along the way. Anything else, or a conversion that throws a RuntimeException, is handed to the
 * base DocumentParser.
 */
package com.t4l.frames;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.XMLZipInputStream;

import java.io.File;
import java.io.FileInputStream;

public class FramesDocumentParser extends DocumentParser {

    @Override
    public DocumentNode parse(ApplicationFrame host, File file, final TaskDescription td, boolean revert, boolean shouldFinishMonitor) throws Exception {
        if (FRWindow.isVB2Doc(file)) {
            if (td != null) {
                td.setNote(Strings.Get("OpeningDocument"));
                td.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
            }
            // If the FileInputStream constructor throws FileNotFoundException, which is not a
            // RuntimeException, the exception reaches the caller. The finally block's close on the
            // still-null stream then throws, and the empty catch absorbs that.
            FileInputStream fileIn = null;
            VisualTreeAnimation convertedAnimation = null;
            try {
                fileIn = new FileInputStream(file);
                XMLZipInputStream xmlIn = new XMLZipInputStream(fileIn);
                VBAnimation vbAnimation = new VBAnimation(xmlIn, td);
                if (td != null) {
                    td.setIndeterminate(true);
                    td.setNote(Strings.Get("Converting20Format"));
                }
                convertedAnimation = vbAnimation.convertToVisualAnimation(td);
                // The monitor is finished here only when the caller asks for it.
                if (td != null && shouldFinishMonitor) {
                    td.finish();
                }
                // The finally block still closes the file after this return.
                return convertedAnimation;
            } catch (RuntimeException e) {
                // fall back to the regular parser below
                e.printStackTrace();
            } finally {
                try {
                    fileIn.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached for files that are not VB2 and after a failed conversion; in the second case td
        // may already be indeterminate with the conversion note set.
        return super.parse(host, file, td, revert, shouldFinishMonitor);
    }

    @Override
    public boolean isResolvingFiles() {
        return false;
    }
}
