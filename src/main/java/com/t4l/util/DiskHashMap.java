/*
 * Keeps map values in a random-access file instead of in memory. put turns a Serializable value
 * into bytes that start with a one-byte type tag, writes them at a file offset, and stores a
 * DiskMapEntry (start, length, capacity) under the key in the inherited HashMap; get reads those
 * bytes back and decodes them. Space freed by removed or outgrown values goes into a garbage map
 * keyed by start offset, and put checks it for a large enough slot before appending at
 * last_used_byte. Values that cannot be encoded are kept in memory as they are. Java serialization
 * of the map closes the file and writes only the offset tables; deserialization reopens the same
 * file.
 */
package com.t4l.util;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.io.FileManager;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DiskHashMap extends HashMap implements Serializable {
	private static final long serialVersionUID = 1L;
	File file;
	transient RandomAccessFile raf;
	/**
	 * Free slots, keyed by their start offset as an Integer; each DiskMapEntry's max is the free
	 * capacity at that offset.
	 */
	HashMap garbage = new HashMap();
	/**
	 * End of the appended region; put carves new slots here when no free slot fits, so the value
	 * only grows.
	 */
	long last_used_byte = 0;
	/**
	 * Used only when the file is new; initialize replaces it with the length of a non-empty
	 * existing file.
	 */
	long initial_filesize = 1024 * 1024; // 1MB
	/**
	 * Growth step for put; at zero or below put never calls setLength, and writes past the end
	 * still extend the file.
	 */
	long increment_filesize = 1024 * 512; // 512K
	
	/**
	 * The first byte of every stored record holds one of these tags, and decode branches on it.
	 */
	private static final byte OBJECT_TYPE_STRING_ARRAY = 0;
	private static final byte OBJECT_TYPE_BYTE_ARRAY = 2;
	private static final byte OBJECT_TYPE_SERIALIZABLE = 1;
	
	/**
	 * Locates one value's bytes: start is the file offset, length is the size of the current
	 * record, and max is the slot's capacity, fixed at creation, so a later shorter record can
	 * reuse the slot.
	 */
	class DiskMapEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		int start;
		int length;
		int max;
		
		public DiskMapEntry(int start, int length) {
			this.start = start;
			this.length = length;
			this.max = length;
		}

		public int getLength() {
			return length;
		}
		
		public int getStart() {
			return start;
		}
		
		public int getMax() {
			return max;
		}

		public void setLength(int length) {
			this.length = length;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(start);
			out.writeInt(length);	
			out.writeInt(max);	
		}
		
		private void readObject(ObjectInputStream in) 
		     throws IOException, ClassNotFoundException {
			start = in.readInt();
			length = in.readInt();
			max = in.readInt();
		}
		
	}
	
	public DiskHashMap() { this(null); }
	/**
	 * With a null argument a temp file comes from FileManager; if that throws, the trace is
	 * printed and file stays null.
	 */
	public DiskHashMap(File f) {
		if (f != null) {
			file = f;
		} else {
			try {
				file = FileManager.createTempFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public DiskHashMap(long filesize, long incrementsize) {
		this(null);
		initial_filesize = filesize;
		increment_filesize = incrementsize;
	}
	
	public DiskHashMap(File f, long filesize, long incrementsize) {
		this(f);
		initial_filesize = filesize;
		increment_filesize = incrementsize;
	}
	
	public String toString() {
		return "DiskHashMap File:" + file.getAbsolutePath() +
		" Filesize:" + file.length() + 		
		" Size:" + super.size() +
		" Fragmentation:" + getMapFragmentation() +
		" Garbage:" + garbage.size() + ""; 
		}
	
	public void describeMap() {
		System.out.println(toString());
		Iterator i;
		Object key, value;
		Set s = this.keySet();
		i = s.iterator();
		while (i.hasNext()) {
			key = i.next();
			value = super.get(key);
			System.out.println(key + "(" + key.getClass() + "): " + value + "(" + value.getClass() + ")");
		}
		
	}
	
	/**
	 * Opens the file once, on first need, from getKeySize, get, put and serialization. A non-empty
	 * file keeps its own length, so setLength does not cut it to the default size. On failure the
	 * trace is printed and raf stays null.
	 */
	private void initialize() {
		if (raf == null) {
			try {
				raf = new RandomAccessFile(file, "rw");
				if (file.length() > 0) {
					initial_filesize = file.length();
				}
				if (initial_filesize > 0) {
					raf.setLength(initial_filesize);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
	}
	
	public boolean containsValue(Object value) {
		return super.containsValue(value);
	}	
	
	/**
	 * Returns the stored record size in bytes, type tag included; -1 when the key is absent or its
	 * value is held in memory.
	 */
	public int getKeySize(Object key) {
		initialize();
		synchronized (raf) {
			Object v = super.get(key);
			if (v instanceof DiskMapEntry) {
				return ((DiskMapEntry)v).getLength();
			} else {
				return -1; 
			}
		}						
	}
	
	/**
	 * For a disk entry, reads exactly length bytes at start and decodes them. In every other case,
	 * including a read or decode failure, the value held in the underlying map is returned as it
	 * is.
	 */
	public Object get(Object key) {		
		initialize();
		synchronized (raf) {
			Object v = super.get(key);
			if (v instanceof DiskMapEntry) {
				try {
					DiskMapEntry e = (DiskMapEntry)v;
					byte[] b = new byte[e.getLength()];
					raf.seek(e.getStart());
					raf.readFully(b);
					return decode(b);
				} catch (Exception e) {
					if (file != null) {
						System.err.println("file: " + file.getAbsolutePath());
					}
					System.err.println("Error getting " + key);
					e.printStackTrace();
				}
			} 
			return v;
		}										
	}
	
	public Object put(Object key, Object value) {						
		initialize();
		
		synchronized (raf) {
		
			if (value instanceof Serializable) {
				try {
					byte[] e = encode(value);
					DiskMapEntry entry = null;
					
					// Reuse in place when the old slot's capacity fits: with old max 40, a new
					// 30-byte record keeps the slot with length 30 and max 40, while a 50-byte
					// record sends the slot to garbage.
					if (super.get(key) != null) {
						// remove old key, add to garbage
						if (super.get(key) instanceof DiskMapEntry) {
							DiskMapEntry dme = (DiskMapEntry)super.get(key);
							if (dme.getMax() >= e.length) {
								dme.setLength(e.length);
								entry = dme;
							} else {
								addGarbageEntry(dme);
							}
							super.remove(key);
						}
					}
					if (entry == null) {
						// First fit among free slots; null when none is large enough.
						entry = getGarbageEntry(e.length);
					}
					if (entry == null) {
						// Example: file length 1048576, last_used_byte 1048570 and a 27-byte
						// record give 1048597 > 1048576, so the file grows by one increment to
						// 1572864.
						long l = raf.length();
				        if (increment_filesize > 0 && last_used_byte +e.length > l) {
				          raf.setLength(l + increment_filesize);
				        }
						entry = new DiskMapEntry((int)last_used_byte,e.length);
						last_used_byte += e.length;
					}

					raf.seek(entry.getStart());
					raf.write(e);
					 return super.put(key,entry);
				}  catch (Exception e) {
					// couldn't serialize 
				}
			} 
			// Reached when the value is not Serializable or encoding threw; any old disk slot is
			// freed, and the value is then kept directly in the map.
			System.err.println("Cannot serialize object:" + value.getClass());
			if (super.get(key) != null) {
				// remove old key, add to garbage
				if (super.get(key) instanceof DiskMapEntry) {
					addGarbageEntry((DiskMapEntry)super.get(key));
				}
			}
		}
		return super.put(key,value);					
	}
	
	/**
	 * Frees the key's disk slot into garbage before dropping the key; values held in memory are
	 * just removed.
	 */
	public Object remove(Object key) {
	        // remove key, add to garbage
        if (super.get(key) != null) {
        	if (super.get(key) instanceof DiskMapEntry) {
        		addGarbageEntry((DiskMapEntry)super.get(key));
        	}
        } 
        return super.remove(key);
        
    }		
	
	/**
	 * Record layout is the tag byte and then the payload. The output stream is fetched from Closet
	 * under a fixed name and put back afterwards, so a later call may reuse it after reset.
	 */
	private byte[] encode(Object obj) throws Exception {		
		ByteArrayOutputStream bos = (ByteArrayOutputStream)Closet.get("DHMapBOS");
		if (bos == null) {
			bos = new ByteArrayOutputStream();
		} else {
			bos.reset();
		}
		if (obj instanceof String[]) {
			bos.write(OBJECT_TYPE_STRING_ARRAY);
			encodeStringArray(bos, (String[])obj);
		} else if (obj instanceof byte[]) {
			bos.write(OBJECT_TYPE_BYTE_ARRAY);
			bos.write((byte[])obj);
		} else {
			bos.write(OBJECT_TYPE_SERIALIZABLE);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
		}
		byte[] array = bos.toByteArray();
		Closet.put("DHMapBOS",bos);
		return array;
	}
	
	/**
	 * Tag 0 and tag 2 have their own formats; any other first byte is read as Java serialization
	 * starting at offset 1.
	 */
	private Object decode(byte[] bytes) throws Exception {
		if (bytes[0] == OBJECT_TYPE_STRING_ARRAY) {
			return decodeStringArray(bytes);
		} else if (bytes[0] == OBJECT_TYPE_BYTE_ARRAY) {
			byte[] b = new byte[bytes.length-1];
			for (int i = 0; i < b.length; i++) {
				b[i] = bytes[i+1];  
			}
			return b;
		} else {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 1, bytes.length-1);
			ObjectInputStream ois = new ObjectInputStream(bis);
			Object obj = ois.readObject();
			ois.close(); 
			bis.close();
			return obj;			
		}
	}
	
	/**
	 * Reads a big-endian 4-byte count at offset 1, then for each string a 4-byte char count
	 * followed by two bytes per char. Example: {"ab"} is tag 0, 00 00 00 01, 00 00 00 02, 00 61 00
	 * 62, which is 13 bytes.
	 */
	private String[] decodeStringArray(byte[] b) {
		int a,k,ptr;
		int i =  ((b[1] & 0xff) << 24) + 
				 ((b[2] & 0xff) << 16) + 
				 ((b[3] & 0xff) << 8) + 
				 ((b[4] & 0xff));
		
		String[] s= new String[i];
		
		ptr = 5; 
		for (a = 0; a < s.length; a++) {
			// get next string length		
			i =  ((b[ptr + 0] & 0xff) << 24) + 
				 ((b[ptr + 1] & 0xff) << 16) + 
				 ((b[ptr + 2] & 0xff) << 8) + 
				 ((b[ptr + 3] & 0xff));
			ptr += 4;
			char[] t = new char[i];
			for (k = 0; k < t.length; k++) {
				t[k] = (char)(((b[ptr + 0] & 0xff) << 8) + (b[ptr + 1] & 0xff));
				ptr += 2;
			}
			s[a] = new String(t);
		}
		return s;
	}
	
	/**
	 * Mirror of decodeStringArray: each UTF-16 char is written high byte first, so surrogate pairs
	 * come back unchanged.
	 */
	private void encodeStringArray(ByteArrayOutputStream out, String[] s) throws IOException {
		int a,k;
		byte[] b = new byte[4];
		int i = s.length;
		b[0] = (byte)((i >> 24) & 0xff);
		b[1] = (byte)((i >> 16) & 0xff);
		b[2] = (byte)((i >> 8)  & 0xff);
		b[3] = (byte)((i >> 0)  & 0xff);
		out.write(b);
		
		for (a = 0; a < s.length; a++) {
			char[] c = s[a].toCharArray();			
			i = c.length; 
			b[0] = (byte)((i >> 24) & 0xff);
			b[1] = (byte)((i >> 16) & 0xff);
			b[2] = (byte)((i >> 8)  & 0xff);
			b[3] = (byte)((i >> 0)  & 0xff);  
			out.write(b);
			for (k = 0; k < i; k++) {				
				out.write((c[k] >> 8) & 0xff);
				out.write((c[k] >> 0) & 0xff);				
			}
		}
	}	

	/**
	 * Merges only with a free slot that starts exactly where this one's capacity ends. Example:
	 * freeing start 100, max 20 while garbage holds start 120, max 30 leaves one slot with start
	 * 100, max 50. A free slot just before it is not merged.
	 */
	private void addGarbageEntry(DiskMapEntry entry) {
		// scan garbage object map - if adjacent to existing entry,
		// rebuild new entry address.
		
		Integer i = new Integer(entry.getStart() + entry.getMax());
		if (garbage.get(i) != null) {
			DiskMapEntry existing = (DiskMapEntry)garbage.get(i);			
			garbage.remove(i);
			DiskMapEntry newEntry = new DiskMapEntry(entry.start, existing.max + entry.max);
			garbage.put(new Integer(newEntry.getStart()),newEntry);
		} else {
			garbage.put(new Integer(entry.getStart()),entry);
		}
		super.remove(entry);
	}
	
	/**
	 * Returns the first fit in HashMap iteration order, not the best fit. The slot keeps its max,
	 * so its unused tail is kept for later reuse.
	 */
	private DiskMapEntry getGarbageEntry(int length) {
		Set keys = garbage.keySet();
		DiskMapEntry e;
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			e = (DiskMapEntry)garbage.get(key);			
			if (e.getMax() >= length) {
				e.setLength(length);
				garbage.remove(key);
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Averages length/max over live entries and max/file length over free slots. Example: a live
	 * 30/40 (0.75) and a free 100 bytes in a 1000-byte file (0.1) give 0.85/2 = 0.425. Returns 0
	 * when both are empty.
	 */
	public float getMapFragmentation() {
		float count = 0;
		float frag = 0;
		DiskMapEntry e;
		Set keys = super.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = super.get(key);
			if (value instanceof DiskMapEntry) {
				count++;
				e = (DiskMapEntry)value;
				frag += (float)e.getLength() / (float)e.getMax();			
			}
		}
		
		keys = garbage.keySet();
		it = keys.iterator();
		float l = file.length();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = garbage.get(key);
			if (value instanceof DiskMapEntry) {
				count++;
				e = (DiskMapEntry)value;
				frag += (float)e.getMax() / l;
			}
		}
		
		if (count == 0) {
			return 0;			
		} else {
			return (float)frag / (float)count;
		}				
	}
	
	/**
	 * The file is closed before default serialization. HashMap's own serialization writes the
	 * key-to-DiskMapEntry table, so the data stays in the file and only offsets and free slots are
	 * written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		initialize();
		raf.close();
		raf = null;
		out.defaultWriteObject();
		
	}
	
	/**
	 * Reopens the same file path; since that file is non-empty, initialize keeps its length.
	 */
	private void readObject(ObjectInputStream in) 
     throws IOException, ClassNotFoundException {
		in.defaultReadObject();
        initialize();
    }
	
	/**
	 * Prints how long SpellCheck initialization takes, then calls System.exit(0).
	 */
	public static void main (String[] args) {
		
		long st = System.currentTimeMillis();
		SpellCheck.initialize(false);
		System.out.println("SpellCheck: " + (System.currentTimeMillis() -st));
		System.exit(0);
		
		int cycles = 10000;
		
		long s;
		int i;
		DiskHashMap dmap = new DiskHashMap();
		
		String str = "Lorem ipsum dolor sit amet.";
		String strLong = "Lorem ipsum dolor sit amet, consectetuer adipiscing elit nullam.";
			
		s = System.currentTimeMillis();
		for (i = 0; i < cycles; i++) {
			Object key = new Integer(i);
			dmap.put(key,str);			
		}
		System.out.println("dmap put: " + (System.currentTimeMillis() - s));
		
		s = System.currentTimeMillis();
		Set keys = dmap.keySet();
		Object[] k = keys.toArray();
		for (i = 0; i < k.length; i++) {
			dmap.get(k[i]);
		}
		System.out.println("dmap get: " + (System.currentTimeMillis() - s));
		
		// The longer string exceeds every slot's max, so each old slot goes to garbage and is
		// either reused from there or replaced by newly appended space.
		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (i = 0; i < k.length; i++) {
			dmap.put(k[i],strLong);
		}
		System.out.println("dmap put long: " + (System.currentTimeMillis() - s));
		
		// The shorter string fits within each slot's max, so every record is rewritten in place
		// with a smaller length.
		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (i = 0; i < k.length; i++) {
			dmap.put(k[i],str);
		}
		System.out.println("dmap put shorter: " + (System.currentTimeMillis() - s));
		
		
		BufferedImage image = new BufferedImage(500,500,BufferedImage.TYPE_INT_ARGB);
		
		
		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (i = 0; i < k.length; i++) {
			dmap.put(k[i],strLong);
		}
		System.out.println("dmap put long: " + (System.currentTimeMillis() - s));
		
		Integer n = new Integer(432);
		dmap.put("testint",n);
		Object g = dmap.get("testint");
		System.out.println(g.getClass());
		
		VisualCanvas vc = new VisualCanvas(Color.black,800,600);

		dmap.put("canvas",vc);
		g = (Object)dmap.get("canvas");
		System.out.println(g.getClass());
		vc = null;
		
		vc = (VisualCanvas)g;
		vc.hasThumbnail();		
		
		vc.add(new VisualImage(image));
		
		try {
			URL u = Tech4Learning.class.getResource("resources/shapes/star.snippet");						
			VisualMember[] vm = VisualMemberFactory.get().create(u,null,null);
			vc.add(vm[0]);
			dmap.put("shapes",vm);
		}  catch (Exception e) {
			e.printStackTrace();
		}
		

		dmap.put("canvas",vc);
		System.out.println(dmap.toString());
		
	}	

}
