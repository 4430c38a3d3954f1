/*
 * Wraps a SIM-card applet channel held in a SIMHelper. Each public operation builds a hex command
 * string, sends it with writeCMDSmall, then reads one reply through getRet, which lowercases the
 * reply and strips a header and a length byte. Signing methods hash or chunk the input, poll the
 * card every 100 ms while the reply keeps a looping prefix, and map failures to BakException codes
 * 1002, 1003, 1004 and 1005. Certificate readers page data from the card by an index byte, send a
 * digest of the locally cached file with the first request, and build the certificate either from
 * that cached file or from the pages received. The SIMHelper created in the constructor is state
 * shared by every call, and close() releases it.
 */
package com.mitavik.bakapp;

import android.content.Context;
import android.util.Log;

import com.mitavik.bakapp.simhelper.SIMHelper;
import com.mitavik.bakapp.utils.HashUtils;
import com.mitavik.bakapp.utils.MitavikLog;
import com.mitavik.bakapp.utils.SM2;
import com.mitavik.bakapp.utils.SM3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class BakApi {
	/**
	 * Set once by the constructor and used only to locate the app's files directory, where the
	 * certificate readers keep their cached copies.
	 */
	Context mContext = null;

	/**
	 * Any exception from SIMHelper construction is swallowed, leaving simHelper null.
	 * getErrorStateCode, getOMASupport and close check for null, but the methods that call
	 * writeCMDSmall or readCMD directly need a non-null helper.
	 */
	public BakApi(Context context) {
		try {			
			mContext = context;
			simHelper = new SIMHelper(mContext);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Every write/read pair in this class goes through this one channel in sequence, so each
	 * getRet call reads the reply to the writeCMDSmall issued just before it.
	 */
	private SIMHelper simHelper;
	
	public SIMHelper getSimHelper() {
		return simHelper;
	}

	

	/**
	 * 获取客户端SDK版本号
	 * 
	 * @return
	 */
	public String getBakVersion() {
		return "";
	}
	
	

	/**
	 * 对指定的ROM接口数据进行签名
	 * @param data	待签名的ROM数据
	 * @return
	 * @throws BakException
	 */
	public byte[] sign(String data) throws BakException {
		// The choice costs an extra card exchange: isAddSignByHand reads the card info first. If
		// the interface version is 3.1 or higher, signNew sends a SHA-1 digest. Otherwise signOld
		// streams the raw data to the card in 64-byte frames.
		boolean flag= this.isAddSignByHand();
		if(flag){
			 return signNew(data);
		}else {
			return signOld(data);
		}
	}

	

	/**
	 * 对指定的ROM接口数据进行签名
	 * @param data	待签名的ROM数据
	 * @return
	 * @throws BakException
	 */
	public byte[] signOld(String data) throws BakException {

		// Null and empty input are both rejected with 1002 before any card traffic happens.
		if (data == null) {
			throw new BakException("", 1002);
		}
		if (data.length() == 0) {
			throw new BakException("", 1002);
		}
		// getBytes uses the platform default charset, which is UTF-8 on Android, so multi-byte
		// characters add to the frame count.
		byte[] dataByte = data.getBytes();

		int byteLen = dataByte.length;
		// Allcount counts the full 64-byte frames, and isOne records whether a shorter tail frame
		// follows. Example: 150 bytes gives Allcount 2 with isOne true, so three frames are
		// announced. Frames 1 and 2 carry 64 bytes each, and frame 3 carries 22.
		int slipLen = 64;
		int Allcount = byteLen / slipLen;
		boolean isOne = (byteLen % slipLen) != 0;

		for (int i = 0; i < Allcount; i++) {
			// Each frame header holds the total frame count, the 1-based frame index and the
			// payload length, each written by IntToByteOneHex, followed by the payload as hex.
			String sendString = ""
					+ FileManager.IntToByteOneHex(Allcount
							+ ((isOne) ? 1 : 0))
					+ FileManager.IntToByteOneHex(i
							+ 1)
					+ FileManager.IntToByteOneHex(slipLen);
			byte[] oneEle = new byte[slipLen];
			for (int j = 0; j < slipLen; j++) {
				oneEle[j] = dataByte[i * slipLen + j];
			}
			sendString += FileManager
					.bytesToHex(oneEle);

			// A failed write aborts with 1003. Frames already accepted by the card are not
			// withdrawn.
			if (!simHelper.writeCMDSmall(sendString)) {
				throw new BakException("", 1003);
			}
		}

		// The tail frame's index equals the total count, so it is the last frame. With 150 bytes,
		// its header reads total 3, index 3, length 22.
		if (isOne) {
			int lessCount = (byteLen % slipLen);
			byte[] oneEle = new byte[lessCount];
			for (int j = 0; j < lessCount; j++) {
				oneEle[j] = dataByte[Allcount
						* slipLen + j];
			}
			String sendString = ""
					+ FileManager
							.IntToByteOneHex(Allcount + 1)
					+ FileManager
							.IntToByteOneHex(Allcount + 1)
					+ FileManager.IntToByteOneHex(lessCount);
			sendString += FileManager
					.bytesToHex(oneEle);

			if (!simHelper.writeCMDSmall(sendString)) {

				throw new BakException("", 1003);

			}

		}

		String retString = "";
		// Each pass reads one reply. A reply with the first prefix returns the signature. A reply
		// with the looping prefix sleeps 100 ms and reads again. Anything else leaves the loop.
		// There is no attempt limit, and interrupts are swallowed, so polling continues until the
		// reply changes.
		while (true) {
			try {
				retString = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}
			if (retString.startsWith("")) {
				// substring(10) skips the first ten hex characters (five bytes) of the reply that
				// getRet left, and the rest is decoded as the signature.
				return FileManager.hexToBytes(retString.substring(10));
			}
			if (!retString.startsWith("")) {
				break;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e){}
		}
		// The reply's prefix decides the error after polling stops: 1004, then 1005, with 1003 as
		// the fallback for any other reply.
		if (retString.startsWith("")) {
			throw new BakException("", 1004);
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1005);
		}
		throw new BakException("", 1003);
	}

	/**
	 * 检测通道
	 * @return
	 */
	public boolean checkChannel() {
		// Needs two successful exchanges, first the card info and then the card number. It is true
		// only when the info is non-null and the number passes both literal comparisons.
		String cardNO = getCardInfo();
		if (cardNO != null) {
			String cardnum = getCardNumber();
			if (cardnum != null) {
				if (!"".equals(cardnum) && !"".equals(cardnum)) {
					return true;
				}
			}
		}
		return false;

	}
	
	/**
	 * 返回通道最后一次操作时的返回码
	 * @return
	 */
	public String getErrorStateCode(){
		// The null check lets callers read the last status even when the constructor failed to
		// create the channel.
		if(simHelper!=null){
			return simHelper.getErrorStateCode();
		}else{
			return "";
		}
		
	}

	/**
	 * Parses the hex-encoded certificate and builds RSA public keys from two hex key literals. It
	 * accepts the certificate if it verifies under either key. A failure to parse the certificate
	 * or either key, or a signature that matches neither key, ends in 1003.
	 */
	private void certVerify(String x509Hex) throws BakException{
		
		if(x509Hex==null){
			throw new BakException("", 1003);
		}
		
		X509Certificate x509 = null;
		String publicKeyHex="";
		
		String publicKeytestHex= "";
		PublicKey publicKey = null;
		PublicKey publicKeytest = null;

		try {
			x509 = X509Certificate.getInstance(FileManager
					.hexToBytes(x509Hex));
		} catch (CertificateException e1) {
			e1.printStackTrace();
			throw new BakException("", 1003);
		}

		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(FileManager
					.hexToBytes(publicKeyHex));
			X509EncodedKeySpec keySpectest = new X509EncodedKeySpec(FileManager
					.hexToBytes(publicKeytestHex));

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
			publicKeytest = keyFactory.generatePublic(keySpectest);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BakException("", 1003);
		}
		

		// An exception from the first key is swallowed so the second key still gets a try. A
		// return from either block accepts the certificate.
		try {
			x509.verify(publicKey);
			return;
		} catch (Exception e) {
		}
		try {
			x509.verify(publicKeytest);
			return;
		} catch (Exception e) {
		}
		
		throw new BakException("", 1003);
		
	}
	

	/**
	 * 获取卡片返回的密文数据
	 */
	public String getCiphertext() {

		// Any write, read or prefix failure returns a literal instead of throwing. On a prefix
		// match, the first four hex characters (two bytes) of the reply are dropped.
		if (!simHelper.writeCMDSmall("")) {
			return "";
		}
		String string = "";
		try {
			string = getRet();
			Log.d("", "" + string);
		} catch (Exception e) {
			return "";
		}
		if (string.startsWith("")) {
			String temp = string.substring(4);
			if (temp == null && "".equals(temp)) {
				return "";
			}
			return temp;
		}
		return "";
	}

	/**
	 * 重置密码
	 * @param encryptedData	加密数据
	 * @return
	 */
	public Result resetPwd(String encryptedData) {
		// Each failure path (null input, empty input, write failure, read failure) produces its
		// own fixed Result. The initial result is what gets returned when the prefix matches but
		// no status literal does.
		Result result = new Result("", "", "");

		if (encryptedData == null) {
			result = new Result("", "", "");
			return result;
		}
		if (encryptedData.length() == 0) {
			result = new Result("", "", "");
			return result;
		}

		String sendString = "" + encryptedData;
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}
		String string = "";
		try {
			string = getRet();
			Log.d("", "" + string);
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		if (string == null) {
		} else {
			if (string.startsWith("")) {
				string = string.toLowerCase();
				// After the prefix and lowercase steps, the text beyond the first four hex
				// characters is compared whole against three literals. The first match yields the
				// Result whose first field is 000000.
				String temp = string.substring(4);
				if (temp == null) {

				} else {
					if (!"".equals(temp)) {

						if ("".equals(temp)) {
							result = new Result(
									"000000", "", "");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
					}
				}
				return result;
			}
		}
		result = new Result("", "", "");
		return result;
	}

	/**
	 * 获取OMA功能是否支持，true表示支持，false表示不支持
	 * @return
	 */
	public boolean getOMASupport(){
		if(simHelper!=null){
			return simHelper.getOMASupport();
		}else{
			return false;
		}
	}

	/**
	 * Reads one raw reply and throws if it is null. It also throws if the reply lacks the marker
	 * literal, and that exception message carries the raw reply. It then skips ten characters past
	 * the marker and reads a one-byte hex length L. When L is nonzero it keeps exactly 2*L hex
	 * characters. Example: a remainder of 03aabbccdd with L = 3 yields aabbcc. When L is 0, the
	 * length digits stay in the returned string. A reply too short for the slice throws
	 * StringIndexOutOfBoundsException, which callers catch as Exception.
	 */
	private String getRet() throws Exception {

		String bakString = simHelper.readCMD();
		if (bakString == null) {
			throw new Exception("");
		}
		
		bakString = bakString.toLowerCase();

		if (!bakString.contains("")) {

			throw new Exception(
					"" + bakString);
		}
		if (bakString.indexOf("") >= 0) {
			bakString = bakString
					.substring(bakString
							.indexOf("") + 10);
			String lenString = bakString.substring(0, 2);
			int lenInt = FileManager.hexToInt(lenString, 0);
			if (lenInt != 0) {
				bakString = bakString.substring(2, 2 + 2 * lenInt);
			}
		}

		return bakString;
	}
	
	/**
	 * Once getX509 fills this field, later calls return it without any card traffic for the life
	 * of this object.
	 */
	private X509Certificate mX509Cer = null;

	/**
	 * Sizes the buffer to the file length and fills it with a single read whose returned count is
	 * not checked. A missing or unreadable file produces an IOException, which yields null.
	 */
	private byte[] readX509FromFile(File x509PathFile) {
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(x509PathFile, "");
			byte[] x509Byte = new byte[(int) randomAccessFile.length()];
			randomAccessFile.read(x509Byte);
			return x509Byte;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Writes from the start of the file. An IOException is swallowed, so callers never learn that
	 * a cache write failed.
	 */
	private void writeX509ToFile(File x509PathFile, byte[] buffer) {
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(x509PathFile, "");
			randomAccessFile.write(buffer);
		} catch (IOException e) {
		}
	}
	
	/**
	 * 获取用户的X509证书
	 * @return
	 * @throws BakException
	 */
	public X509Certificate getX509() throws BakException {

		if (mX509Cer != null) {
			return mX509Cer;
		}
		String readAppendData = "";

		String x509PathString = mContext.getFilesDir().getAbsolutePath()+"";
		File x509PathFile = new File(x509PathString);
		
		// When a cached file exists, its digest is sent as a length byte followed by the digest
		// hex. If the digest cannot be computed, the first request goes out without it.
		byte[] x509Byte = readX509FromFile(x509PathFile);
		if (x509PathFile.exists() && x509Byte != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("");
				messageDigest.update(x509Byte);
				byte[] xSign = messageDigest.digest();
				if (xSign != null) {
					readAppendData = FileManager.IntToByteOneHex(xSign.length)
							+ FileManager.bytesToHex(xSign);
				}
			} catch (Exception e) {

			}
		}

		String retDataString = "";
		int readCount = 0;
		// Requests pages by the index byte readCount, and only page 0 carries the digest because
		// readAppendData is cleared after the first write. One reply literal gives 1005. Another
		// builds the certificate from the cached bytes. A third builds it from the accumulated
		// hex. Any other reply is a page: its hex after the first four characters is appended, and
		// the next index is requested. There is no page limit.
		while (true) {
			if (!simHelper.writeCMDSmall("" + FileManager.IntToByteOneHex(readCount)
					+ readAppendData)) {
				throw new BakException("", 1003);
			}
			readAppendData = "";

			String string = "";

			try {
				string = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}

			if (string.equals("")) {
				throw new BakException("", 1005);
			}

			if (string.equals("")) {
				try {
					mX509Cer = X509Certificate.getInstance(x509Byte);
					return mX509Cer;
				} catch (CertificateException e) {
					throw new BakException("", 1003);
				}
			} else if (string.equals("")) {
				try {
					mX509Cer = X509Certificate.getInstance(FileManager
							.hexToBytes(retDataString));
					// The cache receives getEncoded of the parsed certificate, so it holds the
					// re-encoded form, not the raw page data.
					writeX509ToFile(x509PathFile, mX509Cer.getEncoded());
					return mX509Cer;
				} catch (CertificateException e) {

					throw new BakException("", 1003);
				}
			}

			retDataString += string.substring(4);
			readCount++;
		}
	}
	
	
	/**
	 * Overwritten by both SM certificate readers. It is never read before card traffic, so each
	 * call re-reads the certificate from the card.
	 */
	private SMCertificate signSmCert;
	
	/**
	 * 获取用户的国密证书
	 * @return
	 * @throws BakException
	 * @throws CertificateException
	 */
	public SMCertificate getSMEnCertificate() throws BakException, CertificateException{
		// Uses the same paging exchange as getX509, but parses with SMCertificate.getInstance and
		// writes the raw bytes to the cache on both the cached and the fresh branch. Any parse
		// exception becomes 1003.
		String readAppendData = "";

		String x509PathString = mContext.getFilesDir().getAbsolutePath()+""
				;
		File x509PathFile = new File(x509PathString);
		byte[] x509Byte = readX509FromFile(x509PathFile);
		if (x509PathFile.exists() && x509Byte != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("");
				messageDigest.update(x509Byte);
				byte[] xSign = messageDigest.digest();
				if (xSign != null) {
					readAppendData = FileManager.IntToByteOneHex(xSign.length) + FileManager.bytesToHex(xSign);
				}
			} catch (Exception e) {

			}
		}

		String retDataString = "";
		int readCount = 0;
		while (true) {
			if (!simHelper.writeCMDSmall("" + FileManager.IntToByteOneHex(readCount) + readAppendData)) {
				throw new BakException("", 1003);
			}
			readAppendData = "";

			String string = "";

			try {
				string = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}

			if (string.equals("")) {
				throw new BakException("", 1005);
			}
			
			if (string.equals("")) {
				try {
					signSmCert = SMCertificate.getInstance(x509Byte);
					writeX509ToFile(x509PathFile, x509Byte);
					return signSmCert;
				} catch (Exception e) {
					throw new BakException("", 1003);
				}
			} else if (string.equals("")) {
				
				x509Byte = FileManager.hexToBytes(retDataString);
				try {
					signSmCert = SMCertificate.getInstance(x509Byte);
					writeX509ToFile(x509PathFile, x509Byte);
					return signSmCert;
				} catch (Exception e) {
					throw new BakException("", 1003);
				}
			}
			retDataString += string.substring(4);
			readCount++;
		}
	}
			
	/**
	 * 获取用户的国密签名证书
	 * @return
	 * @throws BakException
	 * @throws CertificateException
	 */
	public SMCertificate getSMCertificate() throws BakException, CertificateException{
		// Uses the same exchange and cache handling as getSMEnCertificate, with its own path
		// literal. signSM calls it to obtain the public key coordinates.
		String readAppendData = "";

		String x509PathString = mContext.getFilesDir().getAbsolutePath()+"";
		File x509PathFile = new File(x509PathString);
		byte[] x509Byte = readX509FromFile(x509PathFile);
		if (x509PathFile.exists() && x509Byte != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("");
				messageDigest.update(x509Byte);
				byte[] xSign = messageDigest.digest();
				if (xSign != null) {
					readAppendData = FileManager.IntToByteOneHex(xSign.length) + FileManager.bytesToHex(xSign);
				}
			} catch (Exception e) {

			}
		}

		String retDataString = "";
		int readCount = 0;
		while (true) {
			if (!simHelper.writeCMDSmall("" + FileManager.IntToByteOneHex(readCount) + readAppendData)) {
				throw new BakException("", 1003);
			}
			readAppendData = "";

			String string = "";

			try {
				string = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}

			if (string.equals("")) {
				throw new BakException("", 1005);
			}
			
			if (string.equals("")) {
				try {
					signSmCert = SMCertificate.getInstance(x509Byte);
					writeX509ToFile(x509PathFile, x509Byte);
					return signSmCert;
				} catch (Exception e) {
					throw new BakException("", 1003);
				}
			} else if (string.equals("")) {
				
				x509Byte = FileManager.hexToBytes(retDataString);
				try {
					signSmCert = SMCertificate.getInstance(x509Byte);
					writeX509ToFile(x509PathFile, x509Byte);
					return signSmCert;
				} catch (Exception e) {
					throw new BakException("", 1003);
				}
			}
			retDataString += string.substring(4);
			readCount++;
		}
	}
	
	
	/**
	 * 对数据进行国密签名
	 * @param data	待签名的国密数据
	 * @return
	 * @throws BakException
	 */
	public byte[] signSM(String data) throws BakException {

		if (data == null) {
			throw new BakException("", 1002);
		}
		if (data.length() == 0) {
			throw new BakException("", 1002);
		}
		// The message becomes hex first so it can be concatenated after the Z value. Z comes from
		// the certificate's SM2 X and Y and a user ID literal, and the order Z then message
		// follows the SM2 signing hash of Z followed by the message.
		String hexdata = FileManager.bytesToHex(data.getBytes());
		// 在数据前拼接由证书公钥计算出的SM2 Z值
		String smX = "";
		String smY = "";
		String userID = "";
		try {
			SMCertificate smCertificate = this.getSMCertificate();

			smX = smCertificate.getSmX();
			smY = smCertificate.getSmY();
			userID = "";

			byte[] zValue = SM2.Instance().sm2GetZSM(FileManager.hexToBytes(userID),
					smX, smY);
			
			
			hexdata = FileManager.bytesToHex(zValue) + hexdata;

		} catch (CertificateException e1) {
			// Both certificate failures map to 1002, so a channel failure during the certificate
			// read surfaces as 1002 rather than 1003.
			throw new BakException("", 1002);
		} catch (BakException ex) {
			throw new BakException("", 1002);
		}

		// Only the SM3 digest of Z plus the message goes to the card. The message itself is never
		// sent.
		String hexTemp = SM3.sm3Hash(hexdata);

		
		String sendString = "" + hexTemp;
		if (!simHelper.writeCMDSmall(sendString)) {
			throw new BakException("", 1003);
		}
		String retString = "";
		while (true) {
			try {
				retString = getRet();
				
			} catch (Exception e) {
				throw new BakException("", 1003);
			}
			if (retString.startsWith("")) {
				String temp = retString.substring(10);
				// The part after ten hex characters must be exactly 128 hex characters, that is 64
				// bytes: r in the first 32 bytes and s in the last 32.
				if (temp.length() != 128) {
					throw new BakException("", 1003);
				}
				byte[] smRS = FileManager.hexToBytes(temp);
				
				byte[] smR = new byte[32];
				byte[] smS = new byte[32];

				System.arraycopy(smRS, 0, smR, 0, 32);
				System.arraycopy(smRS, 32, smS, 0, 32);

				String ret = "";
				// The byte is promoted to int with sign extension, so (b & 0xF0) >> 7 is 1 exactly
				// when the top bit is set. Example: 0x9A gives 0x90 >> 7 = 1, while 0x7A gives 0.
				// The top bit picks which literal prefix goes before each half.
				if (((smR[0] & 0xF0) >> 7) == 1) {
					ret += "" + FileManager.bytesToHex(smR);
				} else {
					ret += "" + FileManager.bytesToHex(smR);
				}
				if (((smS[0] & 0xF0) >> 7) == 1) {
					ret += "" + FileManager.bytesToHex(smS);
				} else {
					ret += "" + FileManager.bytesToHex(smS);
				}
				// allLength counts the bytes in the concatenated r and s parts; for example, 140
				// hex characters gives 70. It is written as one hex byte after a leading literal,
				// and the whole string is decoded to bytes.
				int allLength = ret.length()/2;
				ret = ""+FileManager.IntToByteOneHex(allLength)+ret;
				
				return FileManager.hexToBytes(ret);
			}
			if (!retString.startsWith("")) {
				break;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e){}
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1004);
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1005);
		}
		throw new BakException("", 1003);
	}

	/**
	 * 获取用户的RSA2048证书
	 * @return
	 * @throws BakException
	 */
	public X509Certificate getRSA2048X509() throws BakException {
		// Uses the same paging exchange and cache file handling as getX509 but keeps no in-memory
		// copy, so every call talks to the card.
		String readAppendData = "";

		String x509PathString = mContext.getFilesDir().getAbsolutePath()+"";
		File x509PathFile = new File(x509PathString);
		byte[] x509Byte = readX509FromFile(x509PathFile);
		if (x509PathFile.exists() && x509Byte != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("");
				messageDigest.update(x509Byte);
				byte[] xSign = messageDigest.digest();
				if (xSign != null) {
					readAppendData = FileManager.IntToByteOneHex(xSign.length)
							+ FileManager.bytesToHex(xSign);
				}
			} catch (Exception e) {

			}
		}

		String retDataString = "";
		int readCount = 0;
		while (true) {
			if (!simHelper.writeCMDSmall("" + FileManager.IntToByteOneHex(readCount)
					+ readAppendData)) {
				throw new BakException("", 1003);
			}
			readAppendData = "";

			String string = "";

			try {
				string = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}

			if (string.equals("")) {
				throw new BakException("", 1005);
			}

			if (string.equals("")) {
				try {
					return X509Certificate.getInstance(x509Byte);
				} catch (CertificateException e) {
					throw new BakException("", 1003);
				}
			} else if (string.equals("")) {
				try {
					X509Certificate cert = X509Certificate.getInstance(FileManager
							.hexToBytes(retDataString));
					writeX509ToFile(x509PathFile, cert.getEncoded());
					return cert;
				} catch (CertificateException e) {

					throw new BakException("", 1003);
				}
			}

			retDataString += string.substring(4);
			readCount++;
		}
	}

	/**
	 * 对数据进行RSA2048签名
	 * @param data	待签名的RSA数据
	 * @return
	 * @throws BakException
	 */
	public byte[] signRSA2048(String data) throws BakException {
		if (data == null) {
			throw new BakException("", 1002);
		}
		if (data.length() == 0) {
			throw new BakException("", 1002);
		}

		// Sends the HashUtils.SHA256 digest of the data, not the data itself. The signature then
		// arrives in two phases: the first reply gives the part after ten hex characters, and a
		// second fixed command fetches the rest.
		String hexTemp = HashUtils.SHA256(data);
		String sendString = "" + hexTemp;
		if (!simHelper.writeCMDSmall(sendString)) {
			throw new BakException("", 1003);
		}
		String retString = "";
		while (true) {
			try {
				retString = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}
			if (retString.startsWith("")) {
				retString = retString.substring(10);

				String ret = "";
				// The second command is sent only after the first phase succeeds. Its poll loop
				// uses the same sleep, prefix tests and error codes as the outer loop and returns
				// from inside it.
				if (!simHelper.writeCMDSmall("")) {
					throw new BakException("", 1003);
				}
				while (true) {
					try {
						ret = getRet();
					} catch (Exception e) {
						throw new BakException("", 1003);
					}
					// Accepts a reply only when it has the prefix and is longer than 128 hex
					// characters. A shorter reply falls to the looping check below, and the
					// signature is the first part followed by the second reply after its first
					// four characters.
					if (ret.startsWith("") && ret.length() > 128) {
						retString += ret.substring(4);
						return FileManager.hexToBytes(retString);
					}
					if (!ret.startsWith("")) {
						break;
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e){}
				}
				if (ret.startsWith("")) {
					throw new BakException("", 1004);
				}
				if (ret.startsWith("")) {
					throw new BakException("", 1005);
				}
				throw new BakException("", 1003);
			}
			if (!retString.startsWith("")) {
				break;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e){}
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1004);
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1005);
		}
		throw new BakException("", 1003);
	}

	/**
	 * 对数据进行SHA1摘要后的RSA签名
	 * @param data	待签名的RSA数据
	 * @return
	 * @throws BakException
	 */
	public byte[] signRSASha1(String data) throws BakException {
		// Runs the same two-phase exchange as signRSA2048, but the card receives the
		// HashUtils.SHA1 digest.
		if (data == null) {
			throw new BakException("", 1002);
		}
		if (data.length() == 0) {
			throw new BakException("", 1002);
		}

		
		String hexTemp = HashUtils.SHA1(data);
		String sendString = "" + hexTemp;
		if (!simHelper.writeCMDSmall(sendString)) {
			throw new BakException("", 1003);
		}
		String retString = "";
		while (true) {
			try {
				retString = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}
			if (retString.startsWith("")) {
				retString = retString.substring(10);

				String ret = "";
				if (!simHelper.writeCMDSmall("")) {
					throw new BakException("", 1003);
				}
				while (true) {
					try {
						ret = getRet();
					} catch (Exception e) {
						throw new BakException("", 1003);
					}
					if (ret.startsWith("") && ret.length() > 128) {
						retString += ret.substring(4);
						return FileManager.hexToBytes(retString);
					}
					if (!ret.startsWith("")) {
						break;
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e){}
				}
				if (ret.startsWith("")) {
					throw new BakException("", 1004);
				}
				if (ret.startsWith("")) {
					throw new BakException("", 1005);
				}
				throw new BakException("", 1003);
			}
			if (!retString.startsWith("")) {
				break;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e){}
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1004);
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1005);
		}
		throw new BakException("", 1003);
	}

	/**
	 * 判断SIM卡是否支持国密功能-老版本
	 * @return
	 */
	public boolean issupportSMOld() {
		// Splits the card info by a separator, cleans the third field and parses its first three
		// characters as a float. Example: 4.1 returns true, 3.9 returns false. A parse failure
		// leaves false, and the cleaned field needs at least three characters or substring throws.
		boolean issupportSm = false;
		String version = getCardInfo();
		if (version != null) {
			String[] value = version.split("");
			if (value.length >= 3) {
				String micnet = value[2];
				if (micnet.startsWith("")) {
					micnet = micnet.replaceAll("", "");

					String temp = micnet.substring(0, 3);
					try {
						float f = Float.valueOf(temp);
						if (f >= 4.0f) {
							issupportSm = true;
						} else {
							issupportSm = false;
						}

					} catch (Exception e) {
					}
				}
			} else {
				return issupportSm;
			}
		} else {
			return issupportSm;
		}

		return issupportSm;
	}

	/**
	 * 判断SIM卡是否支持国密功能
	 * @return
	 */
	public boolean issupportSM() {
		// The card number must be longer than seven characters. Then only the single character at
		// index 2 is compared; for 12345678 that character is 3.
		String cardNum = getCardNumber();
		if (cardNum == null || "".equals(cardNum) || cardNum.length() <= 7) {
			return false;
		}
		String bit = cardNum.substring(2, 3);
		if ("".equals(bit)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取SIM卡卡号
	 * @return
	 */
	public String getCardNumber() {

		if (!simHelper.writeCMDSmall("")) {
			return "";
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			return "";
		}

		// A matching reply must hold at least 24 hex characters. Characters 8 to 24 (eight bytes)
		// are taken, and two replaceAll passes remove literal patterns from them.
		if (string.startsWith("")) {
			String temp = string.substring(8, 24);
			if (temp == null && "".equals(temp)) {
				return "";
			}
			temp = temp.replaceAll("", "");
			temp = temp.replaceAll("", "");
			return temp;
		}

		return "";
	}
	
	
	/**
	 * Returns the whole getRet result unparsed when the prefix matches. Every failure returns a
	 * literal.
	 */
	public String readXYZ(){
		if (!simHelper.writeCMDSmall("")) {
			return "";
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			return "";
		}

		if (string.startsWith("")) {
			return string;
		}

		return "";
	}
	

	/**
	 * Slices the card number exactly as getCardNumber does and treats everything from character 24
	 * on as the random part. It returns the number, a separator literal and the random part, in
	 * that order.
	 */
	public String getRandomAndCardNum() {

		if (!simHelper.writeCMDSmall("")) {
			return "";
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			return "";
		}

		if (string.startsWith("")) {
			String cardNum = string.substring(8, 24);
			if (cardNum != null && !"".equals(cardNum)) {
				cardNum = cardNum.replaceAll("", "");
				cardNum = cardNum.replaceAll("", "");
			}

			String random = string.substring(24);
			if (random == null || cardNum == null || "".equals(cardNum)) {
				return "";
			}
			return cardNum + "" + random;
		}

		return "";
	}

	/**
	 * 卡片用户登录-老版本
	 * @param psw
	 * @return
	 */
	public Result loginUserOld(String psw) {

		// Sends the password's character count followed by the hex of its bytes. For ASCII, 1234
		// gives count 4 and hex 31323334. With multi-byte characters the count no longer equals
		// the byte count.
		Result result = new Result("", "", "");

		if (psw == null) {
			result = new Result("", "", "");
			return result;
		}
		if (psw.length() == 0) {
			result = new Result("", "", "");
			return result;
		}

		try {

			String sendString = ""
					+ FileManager.IntToByteOneHex(psw.length())
					+ FileManager.bytesToHex(psw
							.getBytes());
			if (!simHelper.writeCMDSmall(sendString)) {
				result = new Result("", "", "");
				return result;
			}
		} catch (Exception e1) {
			result = new Result("", "", "");
			return result;
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		// The status is the two hex digits at positions 8 to 10, the fifth byte of the reply.
		// Eight literals map to fixed Results, and any other status returns a Result that embeds
		// the whole reply. A matching reply shorter than ten characters returns the initial
		// result.
		if (string.startsWith("")) {
			if (string.length() >= 10) {
				String temp = string.substring(8, 10);
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "",
							"");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				result = new Result("", "" + string, "");
				return result;
			}
		} else {
			result = new Result("", "", "");
			return result;
		}

		return result;
	}

	/**
	 * 卡片用户登录
	 * @param psw
	 * @return
	 */
	public Result loginUser(String psw) {

		Result result = new Result("", "", "");

		if (psw == null) {
			result = new Result("", "", "");
			return result;
		}
		if (psw.length() == 0) {
			result = new Result("", "", "");
			return result;
		}

		try {

			// The password must already be hex, and its byte count is length / 2. Example:
			// 31323334 gives 4. An odd length rounds down, so 7 characters give 3.
			String sendString = ""
					+ FileManager.IntToByteOneHex(psw.length() / 2) + psw;
			if (!simHelper.writeCMDSmall(sendString)) {
				result = new Result("", "", "");
				return result;
			}
		} catch (Exception e1) {
			result = new Result("", "", "");
			return result;
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		if (string.startsWith("")) {
			if (string.length() >= 10) {
				String temp = string.substring(8, 10);
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "",
							"");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				result = new Result("", "" + string, "");
				return result;
			}
		} else {
			result = new Result("", "", "");
			return result;
		}

		return result;
	}

	/**
	 * 卡片用户退出登录
	 * @throws BakException
	 */
	public void logoutUser() throws BakException {
		// Only writes. No reply is read, and a failed write raises 1002 rather than the 1003 used
		// elsewhere.
		if (!simHelper.writeCMDSmall("")) {
			throw new BakException("", 1002);
		}
	}
	/**
	 * 向卡片发送STK指令
	 * @throws BakException
	 */
	public void getSTK() throws BakException {
		// Like logoutUser, this only writes and reports a failed write as 1002.
		if (!simHelper.writeCMDSmall("")) {
			throw new BakException("", 1002);
		}
	}

	/**
	 * 生成标准格式p7b的包
	 * @param text			包含的业务流水数据
	 * @param x509Certificate	证书
	 * @param sig			签名数据
	 * @return
	 */
	public static String makep7bPack(byte[] text,
			X509Certificate x509Certificate, byte[] sig) {

		// Builds the blocks in PKCS#7 SignedData field order: version 1, the digest algorithm set,
		// content info with the text as an octet string under a context tag, the optional
		// certificate, and one signer info. The whole is wrapped in an outer sequence with its
		// content-type identifier.
		MakePackage signedData = new MakePackage();
		signedData.setInteger_TLV(1);

		MakePackage digestAlgorithmId = new MakePackage();
		digestAlgorithmId.setObjectIdentifier_TLV(new byte[] { });
		digestAlgorithmId.setNull_TLV();
		digestAlgorithmId.packSEQUENCE_TLV();
		signedData.setSET_SET_OF_TLV(digestAlgorithmId.getPkcs7());

		MakePackage content = new MakePackage();
		content.setObjectIdentifier_TLV(new byte[] {  });
		MakePackage contextMakePackage = new MakePackage();
		contextMakePackage.setOctetString_TLV(text);
		content.setContext_TLV(contextMakePackage.getPkcs7());
		signedData.setSEQUENCE_TLV(content.getPkcs7());

		// The certificate must be non-null even though this block skips a null one, because the
		// signer info below reads its issuer and serial number. An encoding failure silently
		// leaves the certificates field out.
		if (x509Certificate != null) {
			try {
				signedData.setContext_TLV(x509Certificate.getEncoded());
			} catch (CertificateEncodingException e) {

			}
		}

		MakePackage signValueMakePackage = new MakePackage();
		signValueMakePackage.setInteger_TLV(1);

		MakePackage cerInfoMakePackage = new MakePackage();
		// ------cerInfoSEQ
		cerInfoMakePackage.packSEQUENCEByDN_Oid(x509Certificate
				.getIssuerDN().getName());
		// The serial number uses INTEGER tag 0x02 with BigInteger.toByteArray, the minimal
		// two's-complement form, which adds a leading zero byte when the top bit is set.
		cerInfoMakePackage.setTlvByTv((byte)0x02, x509Certificate
				.getSerialNumber().toByteArray());
		signValueMakePackage.setSEQUENCE_TLV(cerInfoMakePackage
				.getPkcs7());

		MakePackage sigalg = new MakePackage();
		sigalg.setObjectIdentifier_TLV(
				new byte[] { });
		sigalg.setNull_TLV();
		signValueMakePackage.setSEQUENCE_TLV(sigalg.getPkcs7());

		MakePackage encodealgMakePackage = new MakePackage();
		encodealgMakePackage
				.setObjectIdentifier_TLV(
						new byte[] { });
		encodealgMakePackage.setNull_TLV();
		signValueMakePackage.setSEQUENCE_TLV(encodealgMakePackage
				.getPkcs7());

		// The signature bytes go in as an octet string, the last field of the signer info, before
		// the sequence is closed.
		signValueMakePackage.setOctetString_TLV(sig);

		signValueMakePackage.packSEQUENCE_TLV();

		signedData.setSET_SET_OF_TLV(signValueMakePackage.getPkcs7());
		signedData.packSEQUENCE_TLV();

		MakePackage retMakePackage = new MakePackage();
		// ------signedData
		retMakePackage
				.setObjectIdentifier_TLV(new byte[] { });
		retMakePackage.setContext_TLV(signedData.getPkcs7());
		retMakePackage.packSEQUENCE_TLV();
		
		return FileManager.encode(retMakePackage.getPkcs7());

	}

	/**
	 * 修改密码-老版本
	 * @param pswold
	 * @param psw
	 * @return
	 */
	public Result setPinOld(String pswold, String psw) {

		// Both PINs are raw text, each preceded by its character count, with a literal between
		// them. Example: old 1234 and new 5678 give count 4 and hex 31323334, then count 4 and hex
		// 35363738.
		Result result = new Result("", "", "");

		if (psw == null) {
			result = new Result("", "", "");
			return result;
		}

		if (pswold == null) {
			result = new Result("", "", "");
			return result;
		}

		if (psw.length() == 0) {
			result = new Result("", "", "");
			return result;

		}
		if (pswold.length() == 0) {
			result = new Result("", "", "");
			return result;

		}

		String sendString = ""
				+ FileManager.IntToByteOneHex(pswold.length())
				+ FileManager.bytesToHex(pswold.getBytes())
				+ ""
				+ FileManager.IntToByteOneHex(psw.length())
				+ FileManager.bytesToHex(psw.getBytes());
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}

		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		string = string.toLowerCase();
		// Uses the same status byte at positions 8 to 10 as the login methods. An unmatched status
		// or a short reply returns the initial result rather than embedding the reply.
		if (string.startsWith("")) {
			if (string.length() >= 10) {
				String temp = string.substring(8, 10);
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}

			}
		} else {
			result = new Result("", "", "");
			return result;
		}
		return result;
	}
	
	/**
	 * 判断是否插卡,包括两种状态，true表示已插卡，false表示未插卡
	 * @return
	 */
	public boolean hasCard(){
		// Asks SIMHelper first. If that says no card, it falls back to reading the card number and
		// counts any value other than the two literals as a card. An exception leaves false.
		boolean flag =false;
		try{
			flag = simHelper.hasCard();
			if(!flag){
				String num = getCardNumber();
				if("".equals(num) || "".equals(num)){
					
				}else{
					flag = true;
				}
			}
		}catch(Exception e){}
		
		return flag;
	}

	
	/**
	 * 判断个人用户或企业用户密码是否被修改，true表示密码未修改过，false表示密码已修改过
	 * @return
	 */
	public boolean isInitPassword(){
		String cardNum = getCardNumber();
		if (cardNum == null || "".equals(cardNum) || cardNum.length() <= 7) {
			return false;
		}
		// Character 7 of the card number selects the enterprise path. Enterprise cards return true
		// as soon as the enterprise password is unchanged, and otherwise fall through to the
		// personal check.
		String entBit = cardNum.substring(7, 8);  //判断是不是企业用户
		if ("".equals(entBit)) {
			boolean flag = isInitPasswordEnterprise();
			if(flag){
				return true;
			}
		}
		
		return isInitPasswordPerson();
	}
	
	/**
	 * 判断个人用户密码是否被修改
	 * @return
	 */
	public boolean isInitPasswordPerson(){
		// Returns true when the reply starts with either of two literals. Write failures, read
		// failures and exceptions all give false.
		boolean flag = false;
		try {
			if (!simHelper.writeCMDSmall("")) {
				return flag;
			}
		} catch (Exception e1)
		{
			return flag;
		}

		String string = "";

		try {
			string = getRet();
		} catch (Exception e) {
			return flag;
		}
		if (string == null) {
			// 返回值异常
			return flag;
		} else {
			if (string.startsWith("") || string.startsWith("")) {
				return true;
			}
		}

		return flag;
	}
	
	/**
	 * 修改密码
	 * @param pswold
	 * @param psw
	 * @return
	 */
	public Result setPin(String pswold,String psw){
		String cardNum = getCardNumber();
		if (cardNum == null || "".equals(cardNum) || cardNum.length() <= 7) {
			return new Result("","", "");
		}
		// On enterprise cards, setPinPerson runs first and its Result is discarded, so only
		// setPinEnterprise's outcome reaches the caller. The card number must be longer than seven
		// characters, or a fixed Result comes back without any PIN command being sent.
		String entBit = cardNum.substring(7, 8);  //判断是不是企业用户
		if ("".equals(entBit)) {
			setPinPerson(pswold,psw);
			return setPinEnterprise(pswold,psw);
		}
		return setPinPerson(pswold,psw);
	}

	/**
	 * 修改密码
	 * @param pswold
	 * @param psw
	 * @return
	 */
	public Result setPinPerson(String pswold, String psw) {

		Result result = new Result("", "", "");

		if (psw == null) {
			result = new Result("", "", "");
			return result;
		}

		if (pswold == null) {
			result = new Result("", "", "");
			return result;
		}

		if (psw.length() == 0) {
			result = new Result("", "", "");
			return result;

		}
		if (pswold.length() == 0) {
			result = new Result("", "", "");
			return result;

		}

		// Both PINs must already be hex. Each is preceded by its byte count, length / 2, so
		// 31323334 gives 4.
		String sendString = ""
				+ FileManager.IntToByteOneHex(pswold.length() / 2)
				+ pswold + ""
				+ FileManager.IntToByteOneHex(psw.length() / 2) + psw;
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}

		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		string = string.toLowerCase();
		if (string.startsWith("")) {
			if (string.length() >= 10) {
				String temp = string.substring(8, 10);
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}

			}
		} else {
			result = new Result("", "", "");
			return result;
		}
		return result;
	}


	/**
	 * V签重置密码
	 * @param rom        	ROM数据
	 * @param signResult  	签名结果
	 * @return
	 */
	public Result passRestSignVerification(String rom,String signResult){
		Result result = new Result("", "", "");

		if (rom == null || rom.length() == 0) {
			result = new Result("", "", "");
			return result;
		}
		if (signResult == null || signResult.length() == 0) {
			result = new Result("", "", "");
			return result;
		}
		
		// Sends two separate commands, rom first and then signResult, and reads one reply only
		// after both. Either write failing returns its own fixed Result.
		String sendString = "" + rom;
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}
		
		String sendString2 = "" + signResult;
		if(!simHelper.writeCMDSmall(sendString2)){
			result = new Result("", "", "");
			return result;
		}
		
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		if (string == null) {
		} else {
			if (string.startsWith("")) {
				string = string.toLowerCase();
				// Compares everything from character 8 on, not a two-character status. A prefix
				// match that fits no literal returns the initial result.
				String temp = string.substring(8);
				if (temp == null) {
				} else {
					if (!"".equals(temp)) {

						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}

					}
				}
				return result;
			}
		}

		result = new Result("", "", "");
		return result;
	}
	
	/**
	 * 找回密码
	 * @param cardNo	对应用户的卡号
	 * @return
	 */
	public Result restPassword(String cardNo){
		Result result = new Result("", "", "");

		if ( cardNo == null || cardNo.length() == 0) {
			result = new Result("", "", "");
			return result;
		}
		// An odd-length card number gets a literal appended before it is placed after the command
		// literal.
		if(cardNo.length()%2 != 0){
			cardNo = cardNo + "";
		}
		
		String sendString = "" + cardNo;
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}
		
		
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		if (string == null) {
		} else {
			// Uses the same dispatch as passRestSignVerification: the text from character 8 on is
			// compared against three literals.
			if (string.startsWith("")) {
				string = string.toLowerCase();
				String temp = string.substring(8);
				if (temp == null) {
				} else {
					if (!"".equals(temp)) {

						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}
						if ("".equals(temp)) {
							result = new Result(
									"", "",
									"");
							return result;
						}

					}
				}
				return result;
			}
		}

		result = new Result("", "", "");
		return result;
	}

	/**
	 * 获取卡片信息包括卡片支持的接口版本
	 * @return
	 */
	public String getCardInfo() {
		if (!simHelper.writeCMDSmall("")) {
			return null;
		}
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			return null;
		}
		if (string.startsWith("")) {

			// Drops six hex characters and splits by a separator. With at least three fields, the
			// first is turned from hex to text by Toolkit.hexStr2Str and fields two and three are
			// appended raw between literals; otherwise the whole tail is converted.
			// isAddSignByHand and issupportSMOld split this result again and read field 2.
			String temp = string.substring(6);
			String[] tempArray = temp.split("");
			StringBuffer sb = new StringBuffer();
			
			if (tempArray == null || tempArray.length < 3) {
				sb.append(Toolkit.hexStr2Str(temp));
			}else{
				
				sb.append(Toolkit.hexStr2Str(tempArray[0]));
				sb.append("");
				sb.append(tempArray[1]);
				sb.append("");
				sb.append(tempArray[2]);
			}
				
			return sb.toString();
		}
		return null;
	}

	/**
	 * 获取V签签名是否开启
	 * @return
	 */
	public Result getVCardSignState(){
		Result result  = new Result("","", "");
		
		String sendString = "";
		if (!simHelper.writeCMDSmall(sendString)) {
			return result;
		}
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			// getRet's exception message is passed into the Result. When the marker is missing,
			// that message includes the raw reply.
			if(e.getMessage()!=null){
				result  = new Result("", "" + e.getMessage(), "");
			}
			return result;
		}
		if(string!=null){
			if(string.startsWith("")){
				string = string.toLowerCase();
				// The whole lowercased reply is compared to each literal, not a slice, so any
				// extra bytes fall through to the initial result.
				if("".equals(string)){
					result  = new Result("","", "");
					return result;
				}
				if("".equals(string)){
					result  = new Result("","", "");
					return result;
				}
				if("".equals(string)){
					result  = new Result("","", "");
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * 关闭V签签名功能
	 * @return	true表示关闭成功，false表示关闭失败
	 */
	public boolean closeVSignFunction(){
		String sendString = "";
		if(!simHelper.writeCMDSmall(sendString)){
			return false;
		}
		
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			return false;
		}
		if(string!=null){
			if(string.startsWith("")){
				string = string.toLowerCase();
				// Returns true only when the whole lowercased reply equals the literal. Write
				// failures, read failures and other replies all return false.
				if("".equals(string)){
					return true;
				}
			
			}
		}
		return false;
	}
	
	/**
	 * 是否总是可以弹窗
	 */
	public void callStkOnlineAlwaysSetting(){
		// Writes the command, then reads and discards its reply. Errors from either step are
		// swallowed.
		try {
			simHelper.writeCMDSmall("");
			String string = "";
			try {
				string = getRet();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * SIM卡功能设置
	 */
	public void callStkFunctionSetting(){
		// Only writes. The boolean result and any exception are ignored.
		try {
			simHelper.writeCMDSmall("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 *对指定的ROM接口数据进行签名
	 * @param data	待签名的ROM数据
	 * @return
	 * @throws BakException
	 */
	public byte[] signNew(String data) throws BakException {

		if (data == null) {
			throw new BakException("", 1002);
		}
		if (data.length() == 0) {
			throw new BakException("", 1002);
		}
		// The card receives the DecriptTest.SHA1 digest of the data. Polling, the slice of ten hex
		// characters and the error mapping match signOld.
		String hexTemp = DecriptTest.SHA1(data);
		
		String sendString = "" + hexTemp;

		if (!simHelper.writeCMDSmall(sendString)) {
			throw new BakException("", 1003);
		}
		String retString = "";
		while (true) {
			try {
				retString = getRet();
			} catch (Exception e) {
				throw new BakException("", 1003);
			}
			if (retString.startsWith("")) {
				return FileManager.hexToBytes(retString.substring(10));
			}
			if (!retString.startsWith("")) {
				break;
			}
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e){}
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1004);
		}
		if (retString.startsWith("")) {
			throw new BakException("", 1005);
		}
		throw new BakException("", 1003);
	}
	/**
	 * 判断是否支持用户手动加签  true 表示支持，
	 */
	public boolean isAddSignByHand(){
		boolean flag=false;
		String cardInfoString = null;
		String interfaceVersion="";
		try {
			cardInfoString = getCardInfo();
		} catch (Exception e1) {			
			e1.printStackTrace();
		}
		if (cardInfoString != null) {
			// Takes the third field of the card info, splitting it again when that gives at least
			// three parts. The version text is cut at a further separator, cleaned, and parsed as
			// a float. Example: 3.2 returns true and 3.0 returns false. A parse failure leaves
			// 0.0, which gives false.
			String[] tempArray = cardInfoString.split("");
			if (tempArray.length >= 3) {
				String[] temp2 = tempArray[2].split("");
				if (temp2 != null && temp2.length >= 3) {
				
					interfaceVersion = temp2[0];
				}else{
					interfaceVersion = tempArray[2];
				}
				String[] temp = interfaceVersion.split("");
				interfaceVersion = temp[0].replaceAll("", "");
				// 将接口版本号转换为数字进行比较
				float banbenhao = 0.0f;
				try{
					banbenhao = Float.parseFloat(interfaceVersion);
				}catch( NumberFormatException  e){
					e.printStackTrace();
				}
				if(banbenhao>=3.1F){
					return true;
				}
			}else
			{
				return false;
			}
		} else {
			return false;
		}
		return flag;
	}	
	
	/**
	 *弹窗
	 */
	public void sendPopSTK(){
		// Only writes. The reply to this command is read by a later isCanPopSTK call.
		String sendString = "";
		try {
			simHelper.writeCMDSmall(sendString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads a reply without sending anything, so it must follow sendPopSTK to see that command's
	 * answer. Only an exact whole-reply match with the second literal returns true.
	 */
	public boolean isCanPopSTK(){
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			return false;
		}
		if(string!=null){
			if(string.startsWith("")){
				string = string.toLowerCase();
				if("".equals(string)){
					return false;
				}
				if("".equals(string)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 关闭通过通道，和释放相关资源
	 */
	public void close(){
		// Null-safe, so it can be called even when the constructor failed to create the channel.
		if(simHelper!=null){
			simHelper.close();
		}
	}
	
	/**
	 * 是否存在权限问题
	 * @return	true表示存在权限问题，false表示不存在权限问题
	 */
	public boolean hasPermissionProblem(){
		
		// Not null-guarded, so simHelper must have been created by the constructor.
		return simHelper.hasPermissionProblem();
	}
	
	/**
	 * 企业用户修改密码
	 * @param pswold	原密码
	 * @param psw		新密码
	 * @return
	 */
	public Result setPinEnterprise(String pswold,String psw){
		// Uses the same hex encoding (byte count = length / 2) and status dispatch as
		// setPinPerson, built from the command literals in this method.
		Result result = new Result("", "", "");

		if (psw == null) {
			result = new Result("", "", "");
			return result;
		}

		if (pswold == null) {
			result = new Result("", "", "");
			return result;
		}

		if (psw.length() == 0) {
			result = new Result("", "", "");
			return result;

		}
		if (pswold.length() == 0) {
			result = new Result("", "", "");
			return result;

		}

		String sendString = ""
				+ FileManager.IntToByteOneHex(pswold.length() / 2)
				+ pswold + ""
				+ FileManager.IntToByteOneHex(psw.length() / 2) + psw;
		if (!simHelper.writeCMDSmall(sendString)) {
			result = new Result("", "", "");
			return result;
		}

		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			result = new Result("", "", "");
			return result;
		}
		string = string.toLowerCase();
		if (string.startsWith("")) {
			if (string.length() >= 10) {
				String temp = string.substring(8, 10);
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("", "", "");
					return result;
				}
				if ("".equals(temp)) {
					result = new Result("",
							"", "");
					return result;
				}

			}
		} else {
			result = new Result("", "", "");
			return result;
		}
		return result;
	}

	/**
	 * 判断企业用户密码是否被修改
	 * @return	true表示未修改过，false表示已修改过
	 */
	public boolean isInitPasswordEnterprise(){
		// Uses the same reply test as isInitPasswordPerson, but logs exception messages through
		// MitavikLog before returning false.
		boolean flag = false;
		try {
			if (!simHelper.writeCMDSmall("")) {
				return flag;
			}
		} catch (Exception e1){
			MitavikLog.d(e1.getMessage());
			return flag;
		}
		String string = "";
		try {
			string = getRet();
		} catch (Exception e) {
			MitavikLog.d(e.getMessage());
			return flag;
		}
		if (string == null) {
			// 返回值异常
			return flag;
		} else {
			if (string.startsWith("") || string.startsWith("")) {
				return true;
			}
		}
		return flag;
	}

}
