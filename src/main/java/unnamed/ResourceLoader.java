/*
 * Loads game data from resources and keeps the save game in the record store "KYEC". Packed image
 * archives are rebuilt into PNG images with computed chunk CRCs, table files go to Gear, Task,
 * Consumable and Skill, and monsters or merchants are found through an index at the head of their
 * file, then reread from the listed offset. Each stream is closed in a finally block followed by
 * MainMIDlet.free().
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
	/**
	 * Read once at class initialisation, so MainMIDlet.gcanvas must be set before this class is
	 * first used; a later reassignment is not seen.
	 */
	private static GameScreen canvas=MainMIDlet.gcanvas;
	public static Image[]     systemImages;
	public static Image[]     rolImages;
	/**
	 * Fixed bytes written by readPng around each chunk body; the four-byte type arrays also feed
	 * that chunk's CRC.
	 */
	private static final byte[] PNG_SIGN = new byte[]{-119,80,78,71,13,10,26,10};
	private static final byte[] IHDR_TYPE = new byte[]{73,72,68,82};
	private static final byte[] PLTE_TYPE = new byte[]{80,76,84,69};
	private static final byte[] TRNS_TYPE = new byte[]{116,82,78,83};
	private static final byte[] IDAT_TYPE = new byte[]{73,68,65,84};
	private static final byte[] IEND_CHUNK = new byte[]{0,0,0,0,73,69,78,68,-82,66,96,-126};
	private static void loadPaks()
	{
		loadSystemPak();
		loadRolPak();
	}
	/**
	 * Images load before tables; a failing table file stops loadTables there, leaving the later
	 * tables unread, and the exception only reaches debugCatch.
	 */
	public static void loadAll()
	{
		loadPaks();
		loadTables();
	}
	private static void loadTables()
	{
		try
		{
			Gear.readAll(new DataInputStream(openResource("/mequ")));
			Task.loadAll(new DataInputStream(openResource("/mtsk")));
			Consumable.loadAll(new DataInputStream(openResource("/mprp")));
			Skill.loadAll(new DataInputStream(openResource("/mskl")));
		}
		catch (Exception ex)
		{
			MainMIDlet.debugCatch(ex);
			return;
		}
	}
	/**
	 * After a signed count byte, so at most 127 entries, each /mont index entry is a UTF name, two
	 * bytes and an int offset from the resource start. The first exact name match wins; otherwise
	 * the result is null.
	 */
	public static Monster findMonster(String name)
	{
		DataInputStream dis = new DataInputStream(openResource("/mont"));
		int offset=-1;
		try
		{
			byte count=dis.readByte();
			for (int i=0;i<count;i++)
			{
				String key=dis.readUTF();
				// Read only to step past the entry; findMonsters uses them as type and status.
				byte b1 = dis.readByte();
				byte b2 = dis.readByte();
				int o= dis.readInt();
				if (key.equals(name))
				{
          offset =o;
					break;
				}
			}
		}
		catch (IOException ex)
		{
			MainMIDlet.debugCatch(ex);
		}
		finally
		{
			try
			{
				dis.close();
				MainMIDlet.free();
			}
			catch (IOException ex41)
			{
			}
		}
    if (offset!=-1)
    {
      return loadMonster(offset);
    }
    return null;
	}

	/**
	 * Keeps entries whose first byte lies in startRange..endRange inclusive and whose second byte
	 * is 1. Example: count 4 with matches at offsets 40 and 90 gives offsets {2, 40, 90, 0, 0} and
	 * two monsters. Read errors are swallowed, so matches found before one still load.
	 */
	public static Monster[] findMonsters(int startRange,int endRange)
	{
		DataInputStream dis = new DataInputStream(openResource("/mont"));
		int[] offsets=null;
		byte type,sta;
		try
		{
			byte count=dis.readByte();
			// offsets[0] holds the number of matches, the offsets follow it
			offsets=new int[count + 1];
			for (int i=0;i<count;i++)
			{
				dis.readUTF();
				type = dis.readByte();
				sta = dis.readByte();
				int o= dis.readInt();
				if  (type >= startRange && type <= endRange && sta==1)
				{
				   offsets[0]++;
				   offsets[offsets[0]]=o;
				}
			}
		}

		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				dis.close();
				MainMIDlet.free();
			}
			catch (Exception ex41)
			{
			}
		}
    if (offsets!=null&&offsets[0]>0)
    {
			Monster[] items=new Monster[offsets[0]];
			for (int i=0;i<offsets[0];i++)
			{
				 items[i]=loadMonster(offsets[i+1]);
			}
 			return items;
    }
		return null;
	}
	/**
	 * Resource streams read only forward, so a fresh stream is skipped to offset before Monster
	 * reads its record; an IOException yields null.
	 */
	private static Monster loadMonster(int offset)
	{
		DataInputStream dis = new DataInputStream(openResource("/mont"));
		try
		{
			dis.skipBytes(offset);
			return  new Monster(dis);
		}
		catch (IOException ex)
		{
			MainMIDlet.debugCatch(ex);
		}
		finally
		{
			try
			{
				dis.close();
				MainMIDlet.free();
			}
			catch (IOException ex41)
			{
			}
		}
		return null;
  }

	/**
	 * The /mcht index is a count byte, then a type byte and int offset per entry; the first
	 * matching type is read from a second stream skipped to its offset, else null.
	 */
	public static Merchant findMerchant(int type)
	{
		DataInputStream dis = new DataInputStream(openResource("/mcht"));
		int offset=-1;
		try
		{
			byte count=dis.readByte();
			for (int i=0;i<count;i++)
			{
				byte bType= dis.readByte();
				int o= dis.readInt();
				if  (bType ==type)
				{
					offset=o;
					break;
				}
			}
		}
		catch (IOException ex)
		{
			MainMIDlet.debugCatch(ex);
		}
		finally
		{
			try
			{
				dis.close();
				MainMIDlet.free();
			}
			catch (IOException ex41)
			{
			}
		}
		if (offset!=-1)
		{
			DataInputStream dis1 = new DataInputStream(openResource("/mcht"));
			try
			{
				dis1.skipBytes(offset);
				return  new Merchant(dis1);
			}
			catch (IOException ex)
			{
				MainMIDlet.debugCatch(ex);
			}
			finally
			{
				try
				{
					dis1.close();
					MainMIDlet.free();
				}
				catch (IOException ex41)
				{
				}
			}
		}
		return null;
	}

	/**
	 * True when the suite has any record store; the name KYEC is not checked.
	 */
	public static boolean hasRecordStores()
	{
		 String[] sts = RecordStore.listRecordStores();
		 if (sts != null)
		 {
			 return true;
		 }
		 else
		 {
			 return false;
		 }
	}

	/**
	 * Task, the active hero and Scene.globals are cleared first, so with no store at all the
	 * result is true with that cleared state. Only the first enumerated record is passed to
	 * canvas.load, and an empty one is skipped.
	 */
	public static boolean loadGame()
	{
		RecordStore rs = null;

		try
		{
			Task.reset();
			canvas.activeHero = null;
			Scene.globals = new Hashtable();
			String[] sts = RecordStore.listRecordStores();
			if (sts != null)
			{
				rs = RecordStore.openRecordStore("KYEC", false);
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				if (re.hasNextElement())
				{
					byte[] bs = rs.getRecord(re.nextRecordId());
					if (bs != null&&bs.length>0)
					{
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));
						canvas.load(dis);
						dis.close();
					}
				}
			}
		}
		catch (Exception ex)
		{
			MainMIDlet.debugCatch(ex);
			return false;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex4)
			{
				MainMIDlet.debugCatch(ex4);

			}
			MainMIDlet.free();
		}
		return true;
	}

	/**
	 * Recreating the store leaves one record, which loadGame reads back; canvas.save fills an
	 * in-memory buffer before addRecord writes it.
	 */
	public static boolean saveGame()
	{
		RecordStore rs = null;
		try
		{
			String[] sts = RecordStore.listRecordStores();
			if (sts != null)
			{
				RecordStore.deleteRecordStore("KYEC");
			}
			rs = RecordStore.openRecordStore("KYEC", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			canvas.save(dos);
			dos.close();
			byte[] bs = bos.toByteArray();
			rs.addRecord(bs, 0, bs.length);
		}
		catch (Exception ex)
		{
			MainMIDlet.debugCatch(ex);
			return false;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex4)
			{
				MainMIDlet.debugCatch(ex4);

			}
			MainMIDlet.free();
		}
		return true;
	}

	/**
	 * Any exception, including a missing /name.scns resource, is swallowed and gives null.
	 */
	public static GameScene loadScene(String name)
	{
		try
		{
			DataInputStream dis = new DataInputStream(openResource("/" + name + ".scns"));
			try
			{
				return new GameScene(name, dis);
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					dis.close();
					MainMIDlet.free();
				}
				catch (Exception ex41)
				{

				}

			}
		}
		catch (Exception ex2)
		{
		}
		return null;
	}

	private static InputStream openScript(String name)
	{
			return openResource("/" + name + ".spt");
	}

	/**
	 * The stream from /name.spt is handed to ScriptRunner unclosed.
	 */
	public static ScriptRunner openScriptReader(String name)
		throws IOException
	{
		return new ScriptRunner(openScript(name));
	}

	private static void loadSystemPak()
	{
		systemImages = loadPakImages("/isys.pak", null);
	}
	private static void loadRolPak()
	{
		rolImages = loadPakImages("/irol.pak", null);
	}
	public static Image loadModIcon(int modId)
	{
			return loadPakImage("/imod.pak", modId);
	}
	/**
	 * Both map loaders read the same archive; each array value is an image position, and results
	 * follow the array's order.
	 */
	public static Image[] loadMapImages(int[] args)
	{
		return loadPakImages("/imap.pak",args);
	}
	public static Image[] loadMapTiles(int[] tId)
	{
		return loadPakImages("/imap.pak", tId);
	}


	private static Image loadPakImage(String archive,int index)
	{
			return  loadPakImages(archive,new int[]{index})[0];
	}

	/**
	 * A pak is an unsigned short count, then per entry an int size and the data readPng parses. A
	 * null index loads every image in order; otherwise slot j gets image index[j], other entries
	 * are skipped by size, and scanning stops once all slots are filled. Example: index {3, 0}
	 * fills slot 1 at entry 0, skips entries 1 and 2, fills slot 0 at entry 3 and stops. On an
	 * exception the partly filled array is returned.
	 */
	private static Image[] loadPakImages(String archive,int[] index)
	{
		Image[] images=null;
		DataInputStream dis = new DataInputStream(openResource(archive));
		try
		{
			int count = dis.readUnsignedShort();
			if (index==null)
				images = new Image[count];
			else
				images=new Image[index.length];
			boolean loop=true;
			for (int i = 0; loop&& i < count; i++)
			{
				int dwSize = dis.readInt();
				if (index!=null)
				{
	 				for (int j=0,m=index.length;j<m;j++)
					{
						// An unmatched entry is skipped only after the last index is compared, so
						// once. A value listed twice fills only its first slot, so the scan never
						// stops early.
						if (i != index[j])
						{
							if (j==m-1)
							{
								dis.skipBytes(dwSize);
							}
							continue;
						}
						images[j] = readPng(dis);
						break;
					}
					// stop once every requested image has been loaded
					boolean hasDis=false;
					for (int n=0,k=images.length;n<k;n++)
					{
						if (images[n]==null)
						{
							hasDis=true;
							break;
						}
					}
					if (!hasDis)
					{
						loop=false;
					}
				}
				else
				{

          images[i] = readPng(dis);
				}
			}

		}
		catch (Exception ex)
		{
			return images;
		}
		finally
		{
			try
			{
				dis.close();
				MainMIDlet.free();
			}
			catch (Exception ex41)
			{
			}
		}
		return images;
	}

	/**
	 * Entry layout: a 13-byte header body, an int-length palette body, a flag byte where 1
	 * announces an int-length transparency body, and an int-length data body. Each becomes length,
	 * type, body and a CRC over type plus body; the fixed end chunk closes the image.
	 */
	private static Image readPng(DataInputStream dis)
		throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); ;
		DataOutputStream dos = new DataOutputStream(bos);

		// header
		dos.write(PNG_SIGN);

		// IHDR
		dos.writeInt(13);
		dos.write(IHDR_TYPE);
		byte[] tmp = new byte[13];
		dis.readFully(tmp);
		dos.write(tmp);
		byte[] g=new byte[IHDR_TYPE.length+tmp .length];
		System.arraycopy(IHDR_TYPE,0,g,0,IHDR_TYPE.length);
		System.arraycopy(tmp,0,g,IHDR_TYPE.length,tmp .length);
		dos.writeInt(crc32(g, 0,g.length ));

		// PLTE
		int dwSize = dis.readInt();
		dos.writeInt(dwSize);
		dos.write(PLTE_TYPE);
		tmp = new byte[dwSize];
		dis.readFully(tmp);
		dos.write(tmp);
		g=new byte[PLTE_TYPE.length+tmp .length];
		System.arraycopy(PLTE_TYPE,0,g,0,PLTE_TYPE.length);

		System.arraycopy(tmp,0,g,PLTE_TYPE.length,tmp .length);
		dos.writeInt(crc32(g, 0,g.length ));



		// if has tRNS
		byte has = dis.readByte();
		if (has == 1)
		{
			// tRNS
			dwSize = dis.readInt();
			dos.writeInt(dwSize);
			dos.write(TRNS_TYPE);
			tmp = new byte[dwSize];
			dis.readFully(tmp);
			dos.write(tmp);
			g=new byte[TRNS_TYPE.length+tmp .length];
			System.arraycopy(TRNS_TYPE,0,g,0,TRNS_TYPE.length);

			System.arraycopy(tmp,0,g,TRNS_TYPE.length,tmp .length);
			dos.writeInt(crc32(g, 0,g.length ));

		}

		// IDAT
		dwSize = dis.readInt();
		dos.writeInt(dwSize);
		dos.write(IDAT_TYPE);
		tmp = new byte[dwSize];
		dis.readFully(tmp);
		dos.write(tmp);
		g=new byte[IDAT_TYPE.length+tmp .length];
		System.arraycopy(IDAT_TYPE,0,g,0,TRNS_TYPE.length);
		System.arraycopy(tmp,0,g,IDAT_TYPE.length,tmp .length);
		dos.writeInt(crc32(g, 0,g.length ));

		// IEND
		dos.write(IEND_CHUNK);
		dos.close();
		byte[] imageData=bos.toByteArray();
		return Image.createImage(imageData, 0, imageData.length);
	}



	private static final int[] CRC_TABLE=buildCrcTable();

	/**
	 * Reflected CRC-32 table: each index is shifted right eight times, XORed with the polynomial
	 * whenever the dropped bit was 1; entry 0 stays 0.
	 */
	private static final int[] buildCrcTable()
	{
		int k = 256;
		int[] crcTable = new int[k];
		while ( --k >= 0)
		{
			int r = k;
			int i = 8;
			while ( --i >= 0)
			{
				if ( (r & 1) != 0)
				{
					r = (r >>> 1) ^ 0xedb88320;
				}
				else
				{
					r >>>= 1;
				}
			}
			crcTable[k] = r;
		}
		return crcTable;
	}

	/**
	 * Starts at all ones, folds in one byte per lookup and inverts; len 0 returns ~(-1) = 0.
	 * writeInt emits it big-endian.
	 */
	private static final int crc32(byte[] data, int offset, int len)
	{
		int crc = -1;
		while ( --len >= 0)
		{
			crc = CRC_TABLE[ (crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		crc = ~crc;
		return crc;
	}

	/**
	 * Names must be absolute, starting with a slash; a missing resource gives null, which fails on
	 * the first read.
	 */
	private static InputStream openResource(String filename)
	{
		return "".getClass().getResourceAsStream(filename);
	}

	private static byte[] readBlock(DataInputStream dis)
		 throws IOException
	{
			return readBlockAt(dis, 0);
	}

	private static byte[] readBlockAt(DataInputStream dis, int n)
		 throws IOException
	{
		dis.skip(n);
		int count = dis.readInt();
		byte[] b = new byte[count];
		dis.readFully(b);
		return b;
	}

	/**
	 * Reads an int length and that many bytes, so the block parses on its own and the outer stream
	 * is left just past it.
	 */
	public static DataInputStream wrapBlock(DataInputStream dis)
		 throws IOException
	{
			byte[] b = readBlock(dis);
			return new DataInputStream(new ByteArrayInputStream(b));
	}
}
