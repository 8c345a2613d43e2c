/*
 * Rebuilds whole PNG files in memory from a compact resource and turns each one into an Image.
 * Each readImage call reads one packed record from the stream the constructor opened, so repeated
 * calls give successive images, and close ends the sequence. The record holds only the varying
 * bytes: lengths, IHDR width, height, bit depth and CRC, and the palette and IDAT data with their
 * CRCs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImageReader {
/////////////////////////////////////////////////////////////////////

	public InputStream stream = null;

/////////////////////////////////////////////////////////////////////

	public PngImageReader(String filename){
		stream = this.getClass().getResourceAsStream(filename);
	}

	public final void close(){
		try{
			stream.close();
		}
		catch(Exception e){}
	}


/////////////////////////////////////////////////////////////////////

	public final Image readImage(){
		int size = 0;
		byte[] png = null;
		try{
			// Two-byte big-endian length of the IDAT data, not the pixel width.
			int width   = stream.read() * 256 + stream.read();
			int palette = stream.read() * 3; // 色
			int alpha   = stream.read();     // 透過 0:なし 1:あり

			// 69 is the fixed overhead: an 8-byte signature, a 25-byte IHDR, and 12 framing bytes
			// each for PLTE, IDAT and IEND; a tRNS chunk adds 13.
			int headerSize = 69 + (alpha == 1 ? 13 : 0);
			// For example, an IDAT length of 100, 16 palette entries (48 bytes) and transparency
			// give 100 + 48 + 82 = 230 bytes.
			size = width + palette + headerSize;


			png    = new byte[size];

		/////////////////////////////////////////////////////////////////////
		// 固定文字列埋め込み
			png[ 0] = (byte)137; png[ 1] = (byte)'P'; png[ 2] = (byte)'N'; png[ 3] = (byte)'G';
			png[ 4] = (byte)13;  png[ 5] = (byte)10;  png[ 6] = (byte)26;  png[ 7] = (byte)10;
			png[11] = (byte)13;  png[12] = (byte)'I'; png[13] = (byte)'H'; png[14] = (byte) 68; png[15] = (byte)82;
			// Only the lowest byte of the four-byte width and height comes from the stream, so
			// both stay below 256.
			png[19] = (byte)stream.read();
			png[23] = (byte)stream.read();
			png[24] = (byte)stream.read();
			png[25] = (byte) 3; // 色モード

			png[29] = (byte)stream.read(); // IHDR CRC
			png[30] = (byte)stream.read();
			png[31] = (byte)stream.read();
			png[32] = (byte)stream.read();

		/////////////////////////////////////////////////////////////////////
		// PLTE
			png[35] = (byte)((palette >> 8 & 0xff));
			png[36] = (byte)((palette     & 0xff));
			png[37] = (byte)'P'; png[38] = (byte)'L'; png[39] = (byte)'T'; png[40] = (byte)'E';

			// Copies the palette bytes, then the four-byte PLTE CRC, straight from the stream.
			for(int i = 0; i < palette + 4; i++){
				png[41 + i] = (byte)stream.read();
			}

			int ptr = 41 + palette + 4;

		/////////////////////////////////////////////////////////////////////
		// tRNS
			if(alpha == 1){
				ptr  += 3; // 長さ上位3バイト(0)
				// One-byte tRNS data makes palette index 0 fully transparent and leaves the other
				// entries opaque.
				png[ptr++] = (byte)1; // alpha長
				png[ptr++] = (byte)'t'; png[ptr++] = (byte)'R'; png[ptr++] = (byte)'N'; png[ptr++] = (byte)'S';
				ptr++; // パレット0番のalpha値(0)
				png[ptr++] = (byte)'@'; png[ptr++] = (byte)0xe6; png[ptr++] = (byte)0xd8; png[ptr++] = (byte)'f';
			}

		/////////////////////////////////////////////////////////////////////
		// IDAT
			ptr += 2; // 長さ上位2バイト(0)

			png[ptr++] = (byte)((width >> 8 & 0xff));
			png[ptr++] = (byte)((width     & 0xff));
			png[ptr++] = (byte)'I'; png[ptr++] = (byte)'D'; png[ptr++] = (byte)'A'; png[ptr++] = (byte)'T';
			for(int i = 0; i < width + 4; i++){
				png[ptr++] = (byte)stream.read();
			}

		/////////////////////////////////////////////////////////////////////
		// IEND
			ptr += 4; // IEND長(0)
			png[ptr++] = (byte)'I'; png[ptr++] = (byte)'E'; png[ptr++] = (byte)'N'; png[ptr++] = (byte)'D';
			png[ptr++] = (byte)174; png[ptr++] = (byte)66; png[ptr++] = (byte)96;
			png[ptr  ] = (byte)130;
		}
		catch(Exception e){}

		return Image.createImage(png, 0, size);
	}


}
