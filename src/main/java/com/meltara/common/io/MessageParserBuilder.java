/*
 * Frames text or byte messages for a stream connection and parses the frames back. Building writes
 * the payload after a header of offset bytes (2 in broadcast mode, 4 otherwise). The payload is
 * first half-byte encoded, deflated or copied as is, and then AES-encrypted in place when
 * encryption is on. Finally the payload length goes big-endian into the header, and bit 0x40
 * (encoded) or 0x80 (compressed) is set in its first byte. Parsing reads those two bits, decrypts
 * in place when encryption is on, then decodes, inflates or copies. The frame carries no
 * encryption flag, so both ends need the same settings and key.
 */
package com.meltara.common.io;

import com.meltara.common.utilities.HalfByteEncoder;

import java.security.Security;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MessageParserBuilder {
	
/**
 * Sixteen key bytes select AES-128. The constructor initializes both the encrypting and the
 * decrypting cipher with this key.
 */
private static final byte[] SYM_KEY_128 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	public static final String ALGORITHM = "AES";
	
	static {
		try {
			// Registers the Bouncy Castle JCE provider once, when the class loads. The ciphers
			// below use the library's block-cipher classes directly.
			Security.addProvider(new BouncyCastleProvider());
		} catch (Exception e) {
		}
	}
	
	
	private boolean compress;
	private boolean encode;
	private boolean encrypt;
	private boolean broadcastMode;
	/**
	 * Size of the frame header in bytes. The constructor and setBroadcastMode keep it in step with
	 * broadcastMode, and connections size their header buffers from it.
	 */
	private int offset;
	
	/**
	 * compBuffer is the 64 KiB deflate output, made by setCompress(true); deCompBuffer is made
	 * together with the inflater on the first compressed parse.
	 */
	private byte[] compBuffer;
	private byte[] deCompBuffer;
	private Deflater deflater;
	private Inflater inflater;
	private HalfByteEncoder halfByteEncoder;
	
	/**
	 * Two instances initialized once, one per direction. Each is locked while in use, and doFinal
	 * leaves it ready for the next message.
	 */
	private PaddedBufferedBlockCipher encryptCipher;
	private PaddedBufferedBlockCipher decryptCipher;
	
	/**
	 * Encryption starts off and is enabled only through setEncrypt. setCompress is called here so
	 * that the deflater and its buffer exist before any compressed build.
	 */
	public MessageParserBuilder(boolean pCompress,boolean pEncode,boolean pBroadcastMode) {
		this.encode = pEncode;
		this.broadcastMode = pBroadcastMode;
		this.offset = broadcastMode ? 2 : 4;
		setCompress(pCompress);
		this.halfByteEncoder = new HalfByteEncoder();

		try {
			CipherParameters lCipherParameters = new KeyParameter(SYM_KEY_128);
			this.encryptCipher = new PaddedBufferedBlockCipher(new AESEngine());
			this.decryptCipher = new PaddedBufferedBlockCipher(new AESEngine());
			this.encryptCipher.init(true, lCipherParameters);
			this.decryptCipher.init(false, lCipherParameters);
		} catch (Exception lException) {
			lException.printStackTrace();
		}
		
	}
	
	/**
	 * pBuffer holds a whole frame with its header, and pLength counts the header too: a 52-byte
	 * frame with a 4-byte header gives 48 payload bytes. The encoded bit is tested before the
	 * compressed bit, the same precedence buildMessage uses. Returns null when decryption throws.
	 */
	public String parseMessage( byte[] pBuffer , int pLength ) throws DataFormatException {
		boolean lIsEncoded = (pBuffer[0] & 0x40) > 0;
		boolean lIsCompressed = (pBuffer[0] & 0x80) > 0;
		
		String lMessage = null;
		int lLength = pLength - offset;
		if(encrypt) {
			try {
				synchronized(decryptCipher) {
					// Decrypts in place: the plaintext overwrites the ciphertext starting at
					// offset.
					int lDecLen = decryptCipher.processBytes(pBuffer, offset, lLength, pBuffer, offset);
					// doFinal writes the last block after the bytes already produced and removes
					// the padding, so lDecLen becomes the plaintext length.
					lDecLen += decryptCipher.doFinal(pBuffer, lDecLen + offset);
					lLength = lDecLen;
				}
			} catch (Exception lException) {
				return null;
			}
		}
		if(lIsEncoded) {
			lMessage = halfByteEncoder.decode(pBuffer, offset, lLength);
		} else
		if(lIsCompressed) {
			if(inflater == null) {
				inflater = new Inflater();
				deCompBuffer = new byte[ 64 * 1024 ];
			}
			synchronized(inflater) {
				// Clears the state left by the previous message before new input is set.
				inflater.reset();
				inflater.setInput(pBuffer, offset, lLength);
				int lMessageLength = inflater.inflate(deCompBuffer);
				// Decoded with the platform default charset, which matches String.getBytes in
				// buildMessage.
				lMessage = new String(deCompBuffer, 0 , lMessageLength);
			}
		} else {
			lMessage = new String(pBuffer, offset , lLength );
		}
		return lMessage;
	}
	
	/**
	 * Same steps as parseMessage, but it returns a fresh array of exactly the payload length. The
	 * half-byte encoded bit is not checked.
	 */
	public byte[] parseMessageBinary( byte[] pBuffer , int pLength ) throws DataFormatException {
		boolean lIsEncoded = (pBuffer[0] & 0x40) > 0;
		boolean lIsCompressed = (pBuffer[0] & 0x80) > 0;
		byte[] lMessage = null;
		int lLength = pLength - offset;
		if(encrypt) {
			try {
				synchronized(decryptCipher) {
					int lDecLen = decryptCipher.processBytes(pBuffer, offset, lLength, pBuffer, offset);
					lDecLen += decryptCipher.doFinal(pBuffer, lDecLen + offset);
					lLength = lDecLen;
				}
			} catch (Exception lException) {
				return null;
			}
		}
		if(lIsCompressed) {
			if(inflater == null) {
				inflater = new Inflater();
				deCompBuffer = new byte[ 64 * 1024 ];
			}
			synchronized(inflater) {
				inflater.reset();
				inflater.setInput(pBuffer, offset, lLength);
				int lMessageLength = inflater.inflate(deCompBuffer);
				lMessage = new byte[lMessageLength];
				System.arraycopy(deCompBuffer, 0, lMessage, 0, lMessageLength );
			}
		} else {
			lMessage = new byte[lLength];
			System.arraycopy(pBuffer, offset, lMessage, 0, lLength);
		}
		return lMessage;
	}
	
	/**
	 * pBuffer needs room for the header plus the payload and its padding. Returns the total frame
	 * length, or 0 when encryption throws or a broadcast payload exceeds 0x3FFF. Example: a
	 * 37-byte payload pads to 48 bytes of ciphertext; with a 4-byte header the method returns 52.
	 */
	public int buildMessage( String pMessage , byte[] pBuffer ) {
		int lMessageLength;
		if(encode) {
			lMessageLength = halfByteEncoder.encode(pMessage, pBuffer, offset);
		} else
		if(compress) {
			synchronized(deflater) {
				deflater.reset();
				byte[] lMessageBytes = pMessage.getBytes();
				deflater.setInput(lMessageBytes, 0, lMessageBytes.length);
				deflater.finish();
		        lMessageLength = 0;
	            lMessageLength = deflater.deflate(compBuffer);
	            System.arraycopy(compBuffer, 0, pBuffer, offset, lMessageLength);
			}	            
		} else {
			byte[] lMessageBytes = pMessage.getBytes();
			lMessageLength = lMessageBytes.length;
			System.arraycopy(lMessageBytes, 0, pBuffer, offset, lMessageLength);
		}
		if(encrypt) {
			try {
				synchronized(encryptCipher) {
					// Encrypts in place over the plain payload already written at offset.
					int lEncLen = encryptCipher.processBytes(pBuffer, offset, lMessageLength, pBuffer, offset);
					lEncLen += encryptCipher.doFinal(pBuffer, lEncLen + offset);
					lMessageLength = lEncLen;
				}
			} catch (Exception lException) {
				return 0;
			}
		}
		if(broadcastMode) {
			// The 14-bit limit keeps the top two bits of the 2-byte length free for the flags.
			// Example: a length of 300 is written as 0x01 0x2C, and the compressed bit turns the
			// first byte into 0x81.
			if(lMessageLength > 0x3FFF)
				return 0;
			setShort(pBuffer , 0 , lMessageLength);
			if(encode) 
				pBuffer[0] |= 0x40;
			else
			if(compress)
				pBuffer[0] |= 0x80;
		} else {
			// The flag bits are ORed into the top of the 4-byte length, so readers mask the first
			// byte with 0x3F before they decode it.
			setLong(pBuffer , 0 , lMessageLength);
			if(encode) 
				pBuffer[0] |= 0x40;
			else
			if(compress)
				pBuffer[0] |= 0x80;
		}
		return lMessageLength + offset;
	}

	
	
	/**
	 * Frames the slice pLength bytes long that starts at pOffset. Unlike buildMessage, the payload
	 * is never half-byte encoded. Return values and limits are as in buildMessage.
	 */
	public int buildMessageBinary( byte[] pMessage , int pOffset , int pLength , byte[] pBuffer ) {
		int lMessageLength;
		if(compress) {
			synchronized(deflater) {
				deflater.reset();
				deflater.setInput(pMessage, pOffset, pLength);
				deflater.finish();
		        lMessageLength = 0;
	            lMessageLength = deflater.deflate(compBuffer);
	            System.arraycopy(compBuffer, 0, pBuffer, offset, lMessageLength);
			}	            
		} else {
			lMessageLength = pLength;
			System.arraycopy(pMessage, pOffset, pBuffer, offset, lMessageLength);
		}
		if(encrypt) {
			try {
				synchronized(encryptCipher) {
					int lEncLen = encryptCipher.processBytes(pBuffer, offset, lMessageLength, pBuffer, offset);
					lEncLen += encryptCipher.doFinal(pBuffer, lEncLen + offset);
					lMessageLength = lEncLen;
				}
			} catch (Exception lException) {
				return 0;
			}
		}
		if(broadcastMode) {
			if(lMessageLength > 0x3FFF)
				return 0;
			setShort(pBuffer , 0 , lMessageLength);
			if(encode) 
				pBuffer[0] |= 0x40;
			else
			if(compress)
				pBuffer[0] |= 0x80;
		} else {
			setLong(pBuffer , 0 , lMessageLength);
			if(encode) 
				pBuffer[0] |= 0x40;
			else
			if(compress)
				pBuffer[0] |= 0x80;
		}
		return lMessageLength + offset;
	}

	/**
	 * Writes the low 32 bits big-endian, so 52 becomes 00 00 00 34. It writes nothing when fewer
	 * than four bytes fit at pOffset.
	 */
	public void setLong(byte[] pBytes,int pOffset , long pLong) {
		if(pBytes.length >= pOffset +  4) {
			pBytes[pOffset] 	= (byte) ((pLong >> 24 ) &  0xff);
			pBytes[pOffset + 1] = (byte) ((pLong >> 16 ) &  0xff);
			pBytes[pOffset + 2] = (byte) ((pLong >> 8  ) &  0xff);
			pBytes[pOffset + 3] = (byte) ((pLong)        &  0xff);
		}
	}
	
	/**
	 * Writes the low 16 bits big-endian. It writes nothing when fewer than two bytes fit.
	 */
	public void setShort(byte[] pBytes,int pOffset , long pLong) {
		if(pBytes.length >= pOffset +  2) {
			pBytes[pOffset] 	= (byte) ((pLong >> 8 ) &  0xff);
			pBytes[pOffset + 1] = (byte) ((pLong)        &  0xff);
		}
	}
	/**
	 * The first byte is widened to long before the shift, so a leading byte of 0x80 or more still
	 * gives a positive value. Returns 0 when the array is too short.
	 */
	public long getLong(byte[] pBytes,int pOffset) {
		long lLong = 0;
		if(pBytes.length >= pOffset +  4)
			lLong = ((long) (pBytes[pOffset + 0 ] & 0xff))  << 24  | 
					(pBytes[pOffset + 1 ] & 0xff ) << 16  |
					(pBytes[pOffset + 2 ] & 0xff)  << 8  | 
					(pBytes[pOffset + 3 ] & 0xff) ;
		return lLong;
	}
	/**
	 * Reads two bytes big-endian and returns 0 when the array is too short.
	 */
	public long getShort(byte[] pBytes,int pOffset) {
		long lLong = 0;
		if(pBytes.length >= pOffset +  2)
			lLong = (pBytes[pOffset ] & 0xff)  << 8  | 
					(pBytes[pOffset + 1 ] & 0xff);
		return lLong;
	}
	
	public boolean isBroadcastMode() {
		return broadcastMode;
	}

	public void setBroadcastMode(boolean pBroadcastMode) {
		this.broadcastMode = pBroadcastMode;
		// Recomputes the header size so that it follows the mode.
		this.offset = broadcastMode ? 2 : 4;
	}

	public boolean isCompress() {
		return compress;
	}

	/**
	 * Each call with true makes a new deflater and a new output buffer. A call with false keeps
	 * the old ones.
	 */
	public void setCompress(boolean pCompress) {
		this.compress = pCompress;
		if(compress) {
			this.deflater = new Deflater();
			this.deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
			this.compBuffer = new byte[ 64 * 1024 ];
		}
	}

	public boolean isEncode() {
		return encode;
	}

	public void setEncode(boolean pEncode) {
		this.encode = pEncode;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean pEncrypt) {
		this.encrypt = pEncrypt;
	}

	/**
	 * Round-trip check: it builds a compressed, encrypted frame into an 8 KiB buffer, parses it
	 * back, and prints both lengths and whether the texts match.
	 */
	public static void main(String[] pArgs) throws Exception {
		boolean lEncode = false;
		boolean lCompress = true;
		boolean lEncrypt = true;
		boolean lBroadcastMode  = false;
		MessageParserBuilder lMessageParserBuilder = new MessageParserBuilder(lCompress, lEncode, lBroadcastMode);
		byte[] lBuffer = new byte[8192]; 
		lMessageParserBuilder.setEncrypt(lEncrypt);
		byte[] lMessage = "RMS|1~TOR||0|CORD|88293|111007000180100".getBytes();
		int lMsgLen = lMessageParserBuilder.buildMessageBinary(lMessage, 0, lMessage.length, lBuffer);
		System.out.println(lMsgLen + ":" + lMessage.length);
		byte[] lParseMessage = lMessageParserBuilder.parseMessageBinary(lBuffer, lMsgLen);
		System.out.println(lParseMessage.length + ":" + lMessage.length);
		System.out.println(new String(lMessage) + ":" + new String(lParseMessage));
		System.out.println(new String(lMessage).equals(new String(lParseMessage)));

	}
	
}
