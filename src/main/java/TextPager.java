/*
 * Draws text from byte rows using three glyph-strip images, and wraps that text into lines for a
 * scrolling window. Only the title instance loads the strips and all the text rows into the shared
 * canvas; other instances just record the clip size. wrap or wrapAt must run before drawVisible,
 * because it fills pages and sets pageCount and linesPerPage, which drawVisible then clamps and
 * uses to set scrollMarks. Bytes below 100 are glyphs or separators, and bytes from 100 up are
 * marks drawn over the following glyph.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPager {
/////////////////////////////////////////////////////////////////////

	public GameCanvas canvas = null;
	private int anchor       =  20;
	private int clipWidth    =   0;
	private int clipHeight   =   0;
	// ページレイアウト
	public int linesPerPage  =   0;	// 1ページの行数
	/**
	 * Counts wrapped lines in pages, not pages.
	 */
	public int pageCount     =   0;	// 総行数
	public Vector pages      = new Vector();
	/**
	 * Holds 2 when lines lie above the window, plus 1 when more lines lie below.
	 */
	public int scrollMarks   =   0;	// スクロールマーク
	public int zoom          =   0;
	public int style         =   0;


////////////////////////////////////////////////////////////////
	public TextPager(int width, int height, GameCanvas canvas, boolean isTitle){
		// コンストラクタ
		this.canvas     = canvas;
		this.clipWidth  = width;
		this.clipHeight = height;

		if(!isTitle){
			return;
		}


		PngImageReader reader = new PngImageReader("/f");
		for(int i = 0; i < 3; i++){
			// Strips 0, 1 and 2 are read in order as successive records of one resource.
			canvas.dialogImages[0][i] = reader.readImage();
		}
		reader.close();


		// 文字列データ読み込み (0 区切り)
		try{
			InputStream is = this.getClass().getResourceAsStream("/h");
			// The first byte gives the row count. Each row follows, ended by a 0 byte and at most
			// 500 bytes long.
			canvas.textRows = new byte[is.read()][];
			byte[] buf = new byte[500];
			int loop = 0, i = 0, data = is.read();
			while(data >= 0){
				if(data > 0){
					buf[i] = (byte)data;
					i++;
				}
				else{
					canvas.textRows[loop] = new byte[i];
					System.arraycopy(buf, 0, canvas.textRows[loop], 0, i);
					loop++;
					i = 0;
					buf = new byte[500];
				}
				data = is.read();
			}
			is.close();
		}
		catch(Exception e){}
	}


///////////////////////////////////////////////////////////////////
// 文字列描画
	public final void drawPage(Graphics g, int x, int y, int row){
		drawGlyphs(g, x, y, canvas.textRows[row]);
	}


	public final void drawGlyphs(Graphics g, int x, int y, byte[] data){
		int w = x;
		g.setColor(0xff, 0xff, 0xff);

		for(int i = 0; i < data.length; i++){
			// Each glyph is a 5 by 11 cell. The strip is drawn shifted left 6 pixels per index, so
			// only the wanted glyph falls inside the clip; for example, code 0x03 draws strip 1 at
			// w - 12.
			g.setClip(w, y - 3, 5, 11);
			if(data[i] < 100){
				if(data[i] >= 0x01 && data[i] <= 0x1a)
					g.drawImage(canvas.dialogImages[0][1], w - 6 * (data[i] - 0x01), y, anchor);

				if(data[i] >= 0x1e && data[i] <= 0x38)
					g.drawImage(canvas.dialogImages[0][0], w - 6  *(data[i] - 0x1e), y, anchor);

				if(data[i] >= 0x3c && data[i] <= 0x4e)
					g.drawImage(canvas.dialogImages[0][2], w - 6  *(data[i] - 0x3c), y, anchor);

				// Codes 0x55 to 0x57 reuse strip 2 from index 19 in a 6-pixel clip, and they
				// advance 8 pixels instead of 6.
				if(data[i] >= 0x55 && data[i] <= 0x57){
					g.setClip(w, y - 3, 6, 11);
					g.drawImage(canvas.dialogImages[0][2], w - 6  *(data[i] - 0x42) + 2, y, anchor);
					w += 2;
				}
				// Codes in no range, such as the 0x50 separator or the zero padding of a line
				// buffer, still advance one blank cell.
				w += 6;
			}
			else{
				// 100 以上は次の文字に付く記号 (線で描画)
				int c;
				// Marks do not advance w, so they land on the next glyph's cell. They sit one
				// pixel higher when that glyph's code is at most 0x1a.
				if(data[i + 1] <= 0x1a)
					c = y - 3;
				else
					c = y - 2;
				switch(data[i]){
				case 100: g.drawLine(w + 2, c + 1, w + 2, c + 1); break;
				case 101: g.drawLine(w + 1, c + 0, w + 2, c + 1); g.drawLine(w + 3, c + 0, w + 2, c + 1); break;
				case 102: g.drawLine(w + 3, c + 0, w + 2, c + 1); break;
				case 103: g.drawLine(w + 1, c + 0, w + 2, c + 1); g.drawLine(w + 3, c + 0, w + 2, c + 1); g.drawLine(w + 3, c + 0, w + 2, c - 1); break;
				case 104: g.drawLine(w + 1, c + 0, w + 2, c + 1); break;
				case 105: g.drawLine(w + 1, c + 1, w + 2, c + 0); g.drawLine(w + 3, c + 1, w + 2, c + 0); break;
				case 106: g.drawLine(w + 1, c + 1, w + 1, c + 1); g.drawLine(w + 3, c + 1, w + 3, c + 1); break;
				case 107: g.drawLine(w + 0, c + 1, w + 1, c + 0); g.drawLine(w + 2, c + 1, w + 3, c + 0); break;
				}
			}
		}
		g.setClip(0, 0, clipWidth, clipHeight);
	}


/////////////////////////////////////////////////////////////////////
// 文字数計算
	public final int countCharsAt(int row){
		return countGlyphs(canvas.textRows[row]);
	}


	public static int countGlyphs(byte[] data){
		int len = 0;
		for(int i = 0; i < data.length; i++){
			// Marks are excluded, so width limits count visible cells only.
			if(data[i] < 100) len++;
		}
		return len;
	}


/////////////////////////////////////////////////////////////////////
// テキストページング
	public final void wrapAt(int row, int width, int lines){
		wrap(canvas.textRows[row], width, lines);
	}

	public final void wrap(byte[] source, int width, int lines){
		pages   = new Vector();
		linesPerPage = lines;

		// 1. preprocess
		int len = source.length;
		Vector paragraphs = new Vector();
		Vector wrapped    = new Vector();

		int point = 0;
		int i = 0;
		// 0x50 splits words and 0x4f splits lines, with each 0x4f kept as its own one-byte entry.
		// Empty pieces from adjacent separators are dropped.
		for(; i < len; i++){
			// 0x50 / 0x4f で区切る (0x4f は改行として残す)
			if(source[i] == 0x50 || source[i] == 0x4f){
				if(subBytes(source, point, i).length > 0)
					paragraphs.addElement(subBytes(source, point, i));

				point = i + 1;
			}
			if(source[i] == 0x4f){
				paragraphs.addElement(new byte[]{ 0x4f });
			}
		}
		if(subBytes(source, point, i).length > 0)
			paragraphs.addElement(subBytes(source, point, i));

		for(i = 0; i < paragraphs.size(); i++){
			byte[] paragraph = (byte[])paragraphs.elementAt(i);

			// A word wider than the line is cut every width glyphs; for example, width 4 turns
			// ABCDEF into ABCD and EF.
			if(countGlyphs(paragraph) > width){
				int delimiter = 0;
				for(int j = 0; j < paragraph.length; j++){
					if(countGlyphs(subBytes(paragraph, delimiter, j)) == width){
						if(subBytes(paragraph, delimiter, j).length > 0)
							wrapped.addElement(subBytes(paragraph, delimiter, j));

						delimiter = j;
					}
				}
				if(subBytes(paragraph, delimiter, paragraph.length).length > 0)
					wrapped.addElement(subBytes(paragraph, delimiter, paragraph.length));
			}
			else{
				wrapped.addElement(paragraphs.elementAt(i));
			}
		}

		// 2. packing
		byte[] buffer = new byte[width * 2];
		int bufValid  = 0;

		for(i = 0; i < wrapped.size(); i++){
			byte[] entry = (byte[])wrapped.elementAt(i);

			// 改行
			if(entry[0] == 0x4f){
				// A line break flushes the current line even when it is empty, so two breaks in a
				// row give a blank line.
				pages.addElement(buffer);
				buffer = new byte[width * 2];
				bufValid = 0;
				continue;
			}
			// a word after the first also needs its 0x50 separator
			if(bufValid + (bufValid > 0 ? 1 : 0) + countGlyphs(entry) <= width){
				if(bufValid == 0){
					System.arraycopy(entry, 0, buffer, 0, entry.length);
					bufValid = entry.length;
				}
				else{
					buffer[bufValid] = 0x50;
					bufValid++;
					System.arraycopy(entry, 0, buffer, bufValid, entry.length);
					bufValid += entry.length;
				}
				continue;
			}
				pages.addElement(buffer);
				buffer = new byte[width * 2];
				System.arraycopy(entry, 0, buffer, 0, entry.length);
				bufValid = entry.length;
		}
		// The last line is always added, so pageCount is at least 1.
		pages.addElement(buffer);
		pageCount = pages.size();
	}


/////////////////////////////////////////////////////////////////////
// テキスト描画
	public final int drawVisible(Graphics g, int x, int y, int pageNo){
		boolean hasNext = true;
		// pageNo is the first visible line and is pulled back so the window ends at the last line.
		// For example, 10 lines, 4 per window and pageNo 8 give 6, with no next mark and
		// scrollMarks 2.
		if(pageNo + linesPerPage > pageCount)
			pageNo = pageCount - linesPerPage;

		if(pageNo < 0)
			pageNo = 0;

		// With fewer lines than the window, linesPerPage itself shrinks and stays that way until
		// the next wrap.
		if(pageNo == 0 && linesPerPage > pageCount)
			linesPerPage = pageCount;

		// hasNext holds only while at least one line remains below the window.
		if(pageNo + linesPerPage + 1 > pageCount)
			hasNext = false;

		scrollMarks = 0;
		if(pageNo > 0)
			scrollMarks += 2;

		if(hasNext)
			scrollMarks++;

		for(int i = 0; i < linesPerPage; i++){
			drawGlyphs(g, x, y + (i * 11), (byte[])pages.elementAt(pageNo + i));
		}

		return pageNo;
	}


/////////////////////////////////////////////////////////////////////
// ユーティリティ
	private static byte[] subBytes(byte[] source, int start, int end){
		// Copies the range from start up to but not including end, so equal bounds give an empty
		// array.
		byte[] result = new byte[end - start];
		for(int i = 0; i < end - start; i++){
			result[i] = source[start + i];
		}
		return result;
	}


}
