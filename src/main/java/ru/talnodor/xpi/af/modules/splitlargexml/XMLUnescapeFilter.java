package ru.talnodor.xpi.af.modules.splitlargexml;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

/**
 * Преобразует XML строку удаляю стандартные подстановки.
 * Может использоваться только тогда, когда мы уверены,
 * что входной поток не содержит посторонних данных.
 */
public class XMLUnescapeFilter extends FilterReader {
	/**
	 * Static switches, shared by every instance and by Test(). A disabled entity passes through
	 * unchanged, one char at a time. quot and apos are off by default.
	 */
	public static boolean subst_amp = true; 
	public static boolean subst_lt = true;
	public static boolean subst_gt = true;
	public static boolean subst_quot = false;
	public static boolean subst_apos = false;
	
	char[] int_buf = new char[4000];
	boolean eof = false; 
	int pos = 0; // С этим начальным значением первый вызов movePtr заполнит буфер.
	int len = 0;

	/**
	 * Advances pos and refills once fewer than 10 chars remain, so getChar can look ahead over
	 * '&#1114111;' or '&#x10FFFF;' (10 chars) without a refill. The unread tail moves to the front
	 * and the buffer is read full after it. For example, pos=3995 of len=4000 keeps 5 chars at 0..4
	 * and reads up to 3995 more at offset 5. Reading stops only when the reader returns -1; a
	 * short read is read on.
	 */
	private void movePtr(int delta) throws IOException {
		pos += delta;
		
		if ( !eof && len - pos < 10 ) {
			// Мы подошли к концу буфера. Надо сдвинуть данные и дочитать остальное
			int rest_len = len - pos;

			// Сдвигаю данные
			System.arraycopy(int_buf, pos, int_buf, 0, rest_len);
			len = rest_len;
			pos = 0;
			
			// Читаю остальное
			while ( !eof && len < int_buf.length ) {
				int n=in.read(int_buf, len, int_buf.length - len);
				if ( n == -1 )
					eof=true;
				else
					len += n;
			}
		}
	}

	/**
	 * The first fill; its failure reaches the constructor's caller.
	 */
	private void initRead() throws IOException {
		movePtr(0);
	}
	
	private boolean isDigit(char c, int radix) {
		if (Character.isDigit(c))
			return true;
		if ( radix == 16 )
			if ( ('A'<=c && c <= 'F') || ('a' <= c && c <= 'f') )
				return true;
		return false;
	}
	
	private char getChar() throws IOException {
		char c=int_buf[pos];
		int shift = 1;
		// Needs at least 4 chars from '&', the length of the shortest form '&lt;'.
		if ( c == '&' && pos <= len-4 ) {
			// Обработка потенциальной подстановки.
			char next=int_buf[pos+1];
			switch (next) {
			case '#':
				int radix = 10;
				int pp = pos+2;
				if ( pp < len-1 && ( int_buf[pp] == 'x' || int_buf[pp] == 'X' ) ) {
					pp++;
					radix = 16;
				}
				int num_start=pp;
				while ( pp<len ) {
					if ( isDigit(int_buf[pp], radix) ) {
						pp++;
					} else {
						break;
					}
				}
				
				// Only a reference ending in ';' is decoded, otherwise '&' is returned alone. For
				// example, '&#x41;' gives parseInt("41", 16) = 65, 'A', and shift 6 skips all six
				// chars. A code point above U+FFFF gives its high surrogate; the low one takes the
				// place of ';' and is read next.
				if ( pp < len && int_buf[pp] == ';' ) {
					String charCode = new String(Arrays.copyOfRange(int_buf, num_start, pp));				
					int codePoint = Integer.parseInt(charCode, radix);
					c = (char) codePoint;
					shift = (pp-pos)+1;
					if ( Character.isSupplementaryCodePoint(codePoint) ) {
						c = Character.highSurrogate(codePoint);
						int_buf[pp] = Character.lowSurrogate(codePoint);
						shift--;
					}
				}
				break;
			case 'l':
				if ( pos <= len-4) { 
					if ( (int_buf[pos+2] == 't') && (int_buf[pos+3] == ';') ) {
						if ( subst_lt ) {
							shift = 4;
							c = '<';
						}
					}
				}
				break;
			case 'g':
				if ( pos <= len-4 ) {
					if ( (int_buf[pos+2] == 't') && (int_buf[pos+3] == ';') ) {
						if ( subst_gt ) {
							shift = 4;
							c = '>';
						}
					}
				}
				break;
			case 'a':
				char afterA=int_buf[pos+2];
				switch (afterA) {
				case 'm':
					if ( pos <= len-5 ) {
						if ( int_buf[pos+3] == 'p' && int_buf[pos+4] == ';' ) {
							if ( subst_amp ) {
								shift = 5;
								c = '&';
							}
						}
					}
					break;
				case 'p':
					if ( pos <= len-6 ) {
						if ( int_buf[pos+3] == 'o' 
								&& int_buf[pos+4] == 's'
								&& int_buf[pos+5] == ';'
								) {
							if ( subst_apos ) {
								shift = 6;
								c = '\'';
							}
						}						
					}
					break;
				default:
					break;
				}
				break;
			case 'q':
				if ( pos <= len-6 
					&& int_buf[pos+2] == 'u' 
					&& int_buf[pos+3] == 'o' 
					&& int_buf[pos+4] == 't' 
					&& int_buf[pos+5] == ';') {
					if ( subst_quot ) {
						shift = 6;
						c = '"';
					}
				}
				break;
			default:
				break;
			}
		}
		
		movePtr(shift);

		return c;
	}
	
	public XMLUnescapeFilter(Reader in) throws IOException {
		super(in);
		initRead();
	}
	
	/**
	 * One returned char may consume a whole reference from the buffer.
	 */
	@Override
	public int read() throws IOException {
		if ( pos >= len ) {
			return -1;
		}
		// Мы читаем один символ, но есть вероятность,
		// что подстановка будет больше. В этом случае читаем сразу всю подстановку.

		return getChar();
	}
	
	/**
	 * The parameter len shadows the field; this.len is the buffer fill. Returns -1 only when
	 * nothing is left on entry, otherwise the count read, which may be fewer than requested.
	 */
	@Override
    public int read(char[] cbuf, int off, int len) throws IOException {
		if ( pos >= this.len ) {
			return -1;
		}

		int result=0;
		while ( len > 0 ) {
			if ( pos >= this.len )
				break;
			cbuf[off++] = getChar();
			len --;
			result++;
		}
		
		return result;
	}

	static public String unescape(String s) throws IOException {
		Reader unescapingReader = new XMLUnescapeFilter(new StringReader(s));
		
		char[] arr = new char[10];
		StringBuilder buffer = new StringBuilder();
		int numCharsRead;
		
		while ((numCharsRead = unescapingReader.read(arr, 0, arr.length)) != -1) {
		  buffer.append(arr, 0, numCharsRead);
		}
		
		unescapingReader.close();
		
		return buffer.toString();
		
	}
	
	/**
	 * Escapes with the same flags, '&' first so the '&' added by later replacements is not escaped
	 * again. Then checks that unescape restores the input, and exits with -1 on a mismatch.
	 */
	static public void Test(String s) throws IOException {
		String escapeString = s;
		if ( subst_amp )
			escapeString = escapeString.replaceAll("&", "&amp;");
		if ( subst_lt )
			escapeString = escapeString.replaceAll("<", "&lt;");
		if ( subst_gt )
			escapeString = escapeString.replaceAll(">", "&gt;");
		if ( subst_quot )
			escapeString = escapeString.replaceAll("\"", "&quot;");
		if ( subst_apos )
			escapeString = escapeString.replaceAll("'", "&apos;");
		
		String uesc = unescape(escapeString);
		if ( !s.equals(uesc) ) {
			System.out.println(s.length());
			System.out.println(uesc.length());
			System.out.println("Error!");
			System.out.println(s);
			System.out.println(uesc);
			System.out.println("-----------------------");
			System.exit(-1);
		}		
	}
	
	static public void main(String[] args) throws Exception {
		
		String baseTestString = "&< sdfasdf > sda <<< > sdf&&sdf> sdcf> ' sdfasd'   \" dsfsdf \" &q; sfsf ";
		
		// Тестируем последовательность заданных строк со смещением
		for ( int i=baseTestString.length(); i < 200; i++ ) {
			// Создаем строку шаблон для формата с заданной шириной поля
			// начало: %1$
			// ширина: i
			// конец %s
			String testString = String.format("%1$"+i+"s", baseTestString);
			// Left-padded with spaces to widths from the base length up to 199, so every reference
			// falls at a new offset.
			Test(testString);
		}

		System.out.println("Done tests");

	}
}
