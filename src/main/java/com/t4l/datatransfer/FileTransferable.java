/*
 * Offers one file for data transfer in three forms: as a File, as a one-element file list, or as
 * an open stream under a MIME type the caller gives. The constructor builds the set of supported
 * flavors once. isDataFlavorSupported and getTransferDataFlavors read that set, and
 * getTransferData maps a requested flavor back to the file. As a clipboard owner, it can remove
 * the file once the clipboard takes other contents.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;

/**
 * fileFlavor, the file-list flavor and, when it could be built, the input-stream flavor are
 * advertised by getTransferDataFlavors and isDataFlavorSupported.
 */
public class FileTransferable implements Transferable, ClipboardOwner
{
   /**
    * Shared by every instance, so a receiver can test for this flavor before any FileTransferable
    * exists.
    */
   public static final java.awt.datatransfer.DataFlavor fileFlavor=new java.awt.datatransfer.DataFlavor(File.class,"T4L File Flavor");
   private File file;
   private String mimeType;
   /**
    * Filled only in the constructor. Because it is a HashSet, getTransferDataFlavors returns
    * flavors in no fixed order.
    */
   private java.util.HashSet<java.awt.datatransfer.DataFlavor> flavorSet;
   private java.awt.datatransfer.DataFlavor inputStreamFlavor;
   private java.awt.datatransfer.DataFlavor listFlavor=java.awt.datatransfer.DataFlavor.javaFileListFlavor;
   private boolean deleteWhenFinished;

   /**
    * @param mimeType A mime type that describes the nature of the content of
    * the file being transferred. See
    * <code>DataFlavor.getMimeType()</code> for details.
   */
   public FileTransferable(File file,String mimeType,boolean deleteFileWhenFinished)
   {
      deleteWhenFinished=deleteFileWhenFinished;
      this.file=file;
      this.mimeType=mimeType;
      flavorSet=new java.util.HashSet<java.awt.datatransfer.DataFlavor>();
      try
      {
         // If the MIME type names a representation class that cannot be loaded, inputStreamFlavor
         // stays null and the stream flavor is simply not offered.
         inputStreamFlavor
            =new java.awt.datatransfer.DataFlavor(mimeType);
      }
      catch (ClassNotFoundException e)
      {
         e.printStackTrace();
      }
      flavorSet.add(fileFlavor);
      flavorSet.add(listFlavor);
      if (inputStreamFlavor!=null)
      {
         flavorSet.add(inputStreamFlavor);
      }
   }

   /**
    * Deletes the file when it is no longer in the clipboard, if this
    * transferable was asked to.
    */
   public void lostOwnership(Clipboard clipboard,java.awt.datatransfer.Transferable contents)
   {
      if (deleteWhenFinished)
      {
         file.delete();
      }
   }

   public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) throws UnsupportedFlavorException
   {
      // Checked first; while inputStreamFlavor is null this test is false and the stream branch is
      // never taken.
      if (flavor.equals(inputStreamFlavor))
      {
         try
         {
            // Each request opens a new stream, which the caller has to close.
            return new java.io.FileInputStream(file);
         }
         catch (java.io.IOException e)
         {
            // Rethrown unchecked because the method may only declare UnsupportedFlavorException.
            throw new RuntimeException(
               "The file \"" + file.getAbsolutePath() + "\" could not be read.");
         }
      }
      else if (flavor.equals(listFlavor))
      {
         // Data for javaFileListFlavor is a java.util.List, so the single file is wrapped in a
         // one-element Vector.
         java.util.Vector<File> v=new java.util.Vector<File>();
         v.add(file);
         return v;
      }
      else if (flavor.equals(fileFlavor))
      {
         return file;
      }
      throw new UnsupportedFlavorException(flavor);
   }

   public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors()
   {
      java.awt.datatransfer.DataFlavor[] dfArray
         =(java.awt.datatransfer.DataFlavor[])
            flavorSet.toArray(new java.awt.datatransfer.DataFlavor[flavorSet.size()]);
      return dfArray;
   }

   public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor dataFlavor)
   {
      return flavorSet.contains(dataFlavor);
   }
}
