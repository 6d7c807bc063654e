package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class EncodedTextReader extends Reader {
	/**
	 * UTF8
	 */
	private static final int	UTF8 = 10;
	/**
	 * UNICODE
	 */
	private static final int	UNICODE = 20;
	
	/**
	 * 处理方式
	 */
	private int				   		mode;
	/**
	 * 输入流
	 */
	private InputStream	    		input;
	/**
	 * 文本
	 */
	public String					text;
	/**
	 * 读取位置
	 */
	private int						pos = 0;
	
	
	public EncodedTextReader(InputStream input, String encoding)
	throws UnsupportedEncodingException {
		this.input = input;
		
		// Names are matched case-insensitively; only utf8, unicode and iso8859_1 are accepted.
		encoding = encoding.toLowerCase();
		
		if (("utf8").equals(encoding))
			mode = UTF8;
		else if (("unicode").equals(encoding))
			mode = UNICODE;
		else if (("iso8859_1").equals(encoding))
			mode = 0;
		else throw new UnsupportedEncodingException(encoding);
	}
	
	
	public final String readLine() throws IOException {
		// The whole stream is decoded on the first read; later calls only move pos through text.
		if (text == null) decode();
		
		if (pos >= text.length()) return null;
		
		int 		p;
		// A last line with no '\n' is returned whole; only lines ended by '\n' lose a trailing
		// '\r'.
		if ((p = text.indexOf('\n', pos)) == -1) {
			int poss = pos;
			pos = text.length();
			return (text.substring(poss));
		}
		
		String t = text.substring(pos, p);
		pos = p + 1;
		
		if (t.endsWith("\r"))
			return (t.substring(0, t.length() - 1));
		
		return t;
	}
	
	
    public final int read(char[] cbuf, int off, int len) throws IOException {
		if (text == null) decode();
        
        // Clamps len to what is left; at the end of text this returns -1.
        if (pos >= text.length() && len > 0) return -1;
        if (len > text.length() - pos) len = text.length() - pos;
        
        text.getChars(pos, pos + len, cbuf, off);
        pos += len;
        return len;
    }
    
    
    public final void close() throws IOException {
		input.close();
	}


	/**
	 * 根据不同的处理方式进行相应处理
	 * @throws IOException
	 */
	private void decode() throws IOException {
		byte[]						buf = new byte[4096];
		ByteArrayOutputStream		out = new ByteArrayOutputStream();
		// Two spare bytes at the front, which every mode skips by starting at offset 2.
		out.write(0); out.write(0);
		for(int n = input.read(buf); n > 0; n = input.read(buf)) {
			out.write(buf, 0, n);
		}
		out.close();
		
		byte[]						b = out.toByteArray();
		switch (mode) {
		case 0: // ISO8859-1
			text = new String(b, 2, b.length - 2, "ISO8859_1");
			break;
		case UTF8:
			text = new String(b, 2, b.length - 2, "UTF-8");
			
			// Drops a leading byte order mark.
			if (text.length() > 0 && 0xFEFF == text.charAt(0)) text = text.substring(1);
			
			break;
		case UNICODE:
			StringBuffer		s = new StringBuffer();
			// The first char is read big-endian: FEFF keeps big-endian, FFFE swaps i and j for
			// little-endian, anything else is kept as text. Under two bytes reads as no mark.
			char 				c = b.length < 4 ? 0xfeff : (char) (
											(b[2] << 8 & 0xFF00)
											|(b[3] & 0xFF)
										);
			int					i = 0, j = 1;
			
			// 根据字节序标记确定高低字节顺序
			switch (c) {
			case 0xfeff:
				break;
				
			case 0xfffe:
				i = 1;
				j = 0;
				break;
				
			default:
				s.append(c);
			}
			
			// An odd last byte is dropped.
			for (int a = 4; a + 1 < b.length; a += 2) {
				c = (char)((b[a + i] << 8 & 0xFF00) | (b[a + j] & 0xFF)); 
				s.append(c);
			}
			text = s.toString();
			break;
		}
	}
}
