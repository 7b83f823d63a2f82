package com.t4l.swf;

/**
 * The JPEG encoding tables that a Flash file's JPEGTables tag shares among its DefineBits images.
 * An SWFDocument holds at most one; nothing in this build reads that tag, so it has no members.
 */
public class GlobalJPEGEncodingTable {
}
