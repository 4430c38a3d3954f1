/*
 * Drives a card reached through SIMHelper, offering device open/close, PIN login and change, key
 * containers, certificates, key pairs and named SM4 keys. Each operation builds a hex command
 * string, sends it with writeCMDSmall, then reads the answer through getRet, which strips the
 * reply framing and returns a lowercase payload. The payload is checked against fixed status
 * strings that begin with the same four characters as the command. Many operations refuse to run
 * until VCard_OpenDev has set the shared isopendev flag, and VCard_CloseDev clears that flag
 * without sending anything. SM4 encryption is done locally with a key first exported from the
 * card.
 */
package com.mitavik.bakapp;

import android.content.Context;
import android.util.Log;

import com.mitavik.bakapp.simhelper.SIMHelper;
import com.mitavik.bakapp.simhelper.ref.RefUtil;
import com.mitavik.bakapp.utils.SM4;
import com.mitavik.bakapp.utils.SM4_Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * CSP 接口
 * 通过 SIMHelper 与卡通信
 */
public class CSPApi {

	/**
	 * Used only to find the app files directory that holds the cached certificate read during
	 * certificate export.
	 */
	Context mContext = null;
	/**
	 * Set to true only by a successful VCard_OpenDev and cleared only by VCard_CloseDev; a failed
	 * open leaves an earlier true value in place.
	 */
	private boolean isopendev = false;
	/**与卡通信**/
	private SIMHelper simHelper ;
	
	/**
	 * 构造函数，用来初始化数据
	 */
	public CSPApi(Context m) {
		// If SIMHelper construction throws, the exception is only printed and simHelper stays
		// null.
		try{
			mContext = m;
			simHelper = new SIMHelper(mContext);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * hasCard calls through this getter, while every other method uses the field directly.
	 */
	public SIMHelper getSimHelper(){
		return simHelper;
	}
	
	/**
	 * 检测是否存在卡，如果插上卡则返回true
	 * @return
	 */
	public boolean hasCard(){
		boolean flag = false;
		try{
			// When SIMHelper reports no card, the card is asked for its number instead. Any answer
			// other than the error strings "1002" or "1003" from getCardNum counts as a card being
			// present. An exception leaves flag at the value it held when the exception occurred.
			flag = getSimHelper().hasCard();
			if(flag == false){
				String num = getCardNum();
				if("1002".equals(num) || "1003".equals(num)){
					flag = false;
				}else{
					flag = true;
				}
			}
		}catch(Exception e){
			
		}
		return flag;
	}
	
	/**
	 * 取卡编号
	 * @return
	 */
	public String getCardNum(){
		// 发送字符
		String string = "";
		// "1002" and "1003" double as error results: "1002" means the send failed, and "1003"
		// means the reply was unreadable or unexpected. Callers must rule these out before
		// treating the value as a number.
		if (!simHelper.writeCMDSmall("1002")){
			return "1002";
		}
		try{
			string = getRet();
			RefUtil.d(string);
		}catch(Exception e){
			return "1003";
		}
		// Worked example: the reply "10020204" followed by "1234ffff" gives a length field of
		// "04", so 4 bytes (8 hex characters) are taken, giving "1234ffff", which then becomes
		// "1234".
		if(string.startsWith("100202")){
			String lengthstr = string.substring(6,8);
			int length = FileManager.hexToInt(lengthstr, 0);
			String temp = string.substring(8,8+length*2);
			if(temp!=null&&!"".equals(temp)){
				// Every f or F character is removed wherever it sits in the value, not only at the
				// end.
				temp = temp.replaceAll("f", "");
				temp = temp.replaceAll("F", "");
				return temp;
			}else{
				return "1003";
			}
		}
		return "1003";
	}

	/**
	 * 调用设备前先打开
	 * @return 
	 */
	public boolean VCard_OpenDev(){
		boolean result = false;
		String string = "" ;
		String sendString = "1021";
		// The send result is not checked here; the outcome depends only on the reply that follows.
		simHelper.writeCMDSmall(sendString);
		try{
			string = getRet();
			RefUtil.d(string);
		}catch(Exception e){
			result = false;
		}
		// Success requires the exact reply "10210d0101"; any other reply, including a longer one
		// with the same prefix, returns false without touching isopendev.
		if(string.startsWith("10210d")){
			if(string.equals("10210d0101")){
				result = true;
				isopendev =true;
			}else{
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * 停用设备
	 */
	public void VCard_CloseDev(){
		// Only the local flag changes; no command goes to the card.
		isopendev =false;
	}
	
	/**
	 * 获取设备状态
	 * @return
	 */
	public boolean getDevStatus(){
		return isopendev;
	}
	
	/**
	 * 读取SDSN码  
	 * 返回字符串SN
	 */
	public String VCard_ReadSDSN(){
		// Uses the same command and parsing as getCardNum, but returns null while the device is
		// closed and uses the same "1002"/"1003" error strings.
		if (!isopendev) return null;
		// 发送字符
		String string = "";
		if (!simHelper.writeCMDSmall("1002")){
			return "1002";
		}
		try{
			string = getRet();
			RefUtil.d(string);
		}catch(Exception e){
			return "1003";
		}
		if(string.startsWith("100202")){
			String lengthstr = string.substring(6,8);
			int length = FileManager.hexToInt(lengthstr, 0);
			String temp = string.substring(8,8+length*2);
			if(temp!=null&&!"".equals(temp)){
				temp = temp.replaceAll("f", "");
				temp = temp.replaceAll("F", "");
				return temp;
			}else{
				return "1003";
			}
		}
		return "1003";
	}
	
	/**
	 * 读取硬件版本号
	 * @return
	 */
	public byte[] VCard_GetFirmware(){
		if (!isopendev) return null;
		if (!simHelper.writeCMDSmall("1008")) return null;
		String string = "";
		try{
			string = getRet();
			RefUtil.d(string);
			// Every character after the four-character command echo is decoded to bytes. Any parse
			// exception is swallowed, and the method returns null.
			String result = string.substring(4);
			return FileManager.hexToBytes(result);
		}catch(Exception e){
			
		}
		return null;
	}
	
	/**
	 * 用户登录
	 * 调用时请最大程度保护PIN码
	 * @return
	 */
	public Result VCard_Login(String pin){
		// This initial Result is what callers get when the device is not open, and also when a
		// matching reply is too short to carry a code.
		Result result = new Result("1001", "OpenDev 异常", "");
		//判断有没有打开设备
		if (!isopendev) return result ;
		if(pin == null || pin.length() ==0){
			result = new Result("1001", "密码为空", "");
			return result ;
		}
		// 发送字符
		try{
			// The length field is built from pin.length()/2, so the pin is sent as hex text at two
			// characters per byte. For example, the six-character pin "123456" gives a count of 3.
			String sendString = "1003" 
				+ FileManager.IntToByteOneHex(pin.length()/2) 
				+ pin;
			if (!simHelper.writeCMDSmall(sendString)){
				result = new Result("1002", "发送失败", "");
				return result ;
			}
		}catch(Exception e){
			result = new Result("1002", "发送异常", "");
			return result;
		}
		String string = "";
		try{
			string = getRet();
		}catch(Exception e){
			result = new Result("1003", "接收异常", "");
			return result;
		}
		// Characters 8 and 9 of the reply select the outcome. Codes "36" down to "31" give code
		// "1000" with a third field of "0" up to "5". Code "01" gives code "0" with "6". Code "00"
		// reports a wrong password, and anything else echoes the raw reply in the message.
		if(string.startsWith("10030d01")){
			if(string.length()>=10){
				String temp = string.substring(8,10);
				if("36".equals(temp)){
					result = new Result("1000", "登录失败", "0");
					return result;
				}else if("35".equals(temp)){
					result = new Result("1000", "登录失败", "1");
					return result;
				}else if("34".equals(temp)){
					result = new Result("1000", "登录失败", "2");
					return result;
				}else if("33".equals(temp)){
					result = new Result("1000", "登录失败", "3");
					return result;
				}else if("32".equals(temp)){
					result = new Result("1000", "登录失败", "4");
					return result;
				}else if("31".equals(temp)){
					result = new Result("1000", "登录失败", "5");
					return result;
				}else if("01".equals(temp)){
					result = new Result("0", "登录成功", "6");
					return result;
				}else if("00".equals(temp)){
					result = new Result("1001", "key密码错误！", "");
					return result;
				}else{
					result = new Result("1001", "10030d01 异常："+string, "");
					return result;
				}
			}
			// Reached when the reply has the right prefix but fewer than ten characters.
			return result;
		}
		// Any reply that does not start with "10030d01" ends here with code "1004".
		result = new Result("1004", "登录失败", "");
		return result;
	}
	
	/**
	 * 用户登出
	 */
	public boolean VCard_Logout(){
		// Only the send result matters; the method reads no reply and does not change isopendev.
		if (!simHelper.writeCMDSmall("1004")) return false;
		return true;
	}
	
	/**
	 * 修改登录密码
	 * 调用时请最大程度保护PIN码
	 */
	public Result VCard_ChangePin(String psold, String psw){
		Result result = new Result("1001", "异常", "");
		//判断有没有打开设备
		if (!isopendev) return (new Result("1001", "异常，设备未打开", ""));
		// 发送字符
		String string = "";
		if(psw==null){
			result = new Result("1001", "新密码为空", "");
			return result ;
		}
		if(psold==null ){
			result = new Result("1001", "旧密码为空", "");
			return result ;
		}
		if(psw.length() ==0){
			result = new Result("1001", "新密码为空", "");
			return result ;
		}
		if(psold.length()==0){
			result = new Result("1001", "旧密码为空", "");
			return result ;
		}
		// The frame is "10101C", then the old length, the old pin, "1D", the new length and the
		// new pin. Both lengths are half the character count, so both pins are hex text.
		String sendString = "10101C" 
				+ FileManager.IntToByteOneHex(psold.length() / 2)
				+ psold  + "1D" + FileManager.IntToByteOneHex(psw.length() / 2) + psw;
		if (!simHelper.writeCMDSmall(sendString)){
			result = new Result("1002", "发送失败", "");
			return result ;
		}
		try{
			string = getRet();
		}catch(Exception e){
			result = new Result("1003", "接收失败", "");
			return result;
		}
		
		// The reply is lowercased again before comparison, so the expected prefix must be written
		// in lowercase.
		string = string.toLowerCase();
		if(string.startsWith("10101e01")){
			if(string.length()>=10){
				String temp = string.substring(8,10);
				if("36".equals(temp)){
					result = new Result("1000", "登录失败", "0");
					return result;
				}else if("35".equals(temp)){
					result = new Result("1000", "登录失败", "1");
					return result;
				}else if("34".equals(temp)){
					result = new Result("1000", "登录失败", "2");
					return result;
				}else if("33".equals(temp)){
					result = new Result("1000", "登录失败", "3");
					return result;
				}else if("32".equals(temp)){
					result = new Result("1000", "登录失败", "4");
					return result;
				}else if("31".equals(temp)){
					result = new Result("1000", "登录失败", "5");
					return result;
				}else if("01".equals(temp)){
					result = new Result("0", "登录成功", "6");
					return result;
				}else if("02".equals(temp)){
					result = new Result("2000", "密码过于简单", "6");
					return result;
				}
			}
			// Any other code, or a reply too short to hold one, returns the generic "1001" Result
			// created at the top.
			return result;
		}
		result = new Result("1004", "登录失败", "");
		return result;
	}
	
	/**
	 * 创建容器
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 * uType 容器类型 取值为 1 或 2
	 */
	public boolean VCard_CreateContainer(final int uConNum,  int uType){
		//判断有没有打开设备
		if (!isopendev) return false;
		if( uConNum > 0 && uConNum <= 4){
			if(uType == 1 || uType == 2){
				// Prefixing "0" gives a two-character field only because both values are single
				// digits. For example, container 3 with type 2 sends "10320302".
				String sendString = "1032" + "0"+ uConNum + "0" + uType;
				if(!simHelper.writeCMDSmall(sendString)) return false;
				String string = "";
				try{
					string = getRet();
					RefUtil.d(string);
					// Both checks run on the lowercased reply; only the exact string "10320d0101"
					// counts as success.
					if(!string.toLowerCase().startsWith("10320d")) return false;
					if (!string.toLowerCase().equals("10320d0101")) return false;
				}catch(Exception e){
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * 删除容器
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 */
	public boolean VCard_DeleteContainer(final int uConNum){
		// Unlike VCard_CreateContainer, this runs without checking isopendev.
		if( uConNum > 0 && uConNum <= 4){
			String sendString = "10330" + uConNum ;
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("10330d")) return false;
				if(!string.toLowerCase().equals("10330d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * 写入容器信息  
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 * data 容器信息数据
	 */
	public boolean VCard_WriteContainerInfo(final int uConNum, byte[] data){
		if( uConNum > 0 && uConNum <= 4){
			if(data == null) return false;
			if(data.length <=0) return false;
			String sendString = "10340" + uConNum;
			// The data goes out as raw hex right after the container number, with no length field.
			sendString = sendString + FileManager.bytesToHex(data);
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("10340d")) return false;
				if(!string.toLowerCase().equals("10340d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * 读取容器信息  
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 */
	public byte[] VCard_ReadContainerInfo(final int uConNum){
		if( uConNum > 0 && uConNum <= 4){
			String sendString = "10350" + uConNum ;
			if(!simHelper.writeCMDSmall(sendString)) return null;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("1035")) return null;
				// Only the exact reply "10350d0100" means no data. Any other reply starting with
				// "1035" is decoded from character 4 onward.
				if(string.toLowerCase().equals("10350d0100")) return null;
				String data = string.substring(4);
				return FileManager.hexToBytes(data);
			}catch(Exception e){
				return null;
			}
			
		}else{
			return null;
		}
	}
	
	/**
	 * 清空容器证书
	 */
	public boolean VCard_ClearCert(final int uConNum){
		//判断有没有打开设备
		if (!isopendev) return false;
		if( uConNum > 0 && uConNum <= 4){
			String sendString = "10360" + uConNum ;
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("10360d")) return false;
				// This uses startsWith, so extra characters after "10360d0101" still count as
				// success.
				if(!string.toLowerCase().startsWith("10360d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	
	/**
	 * 导入容器证书  
	 * 参数：
	 * uContainer 容器编号 取值为 1-4
	 * x509 证书数据，按每包128字节分包下发
	 * @return
	 */
	public boolean VCard_ImportCert(int uContainer,byte[] x509){
		//判断有没有打开设备
		if (!isopendev) return false;
		ArrayList<String> x509list =new ArrayList<String>();
		if(x509==null)
			return false;
		if(x509.length<=0)
			return false;
		if( uContainer > 0 && uContainer <= 4){
			String hexdata= FileManager.bytesToHex(x509);
			// The hex text is cut into 256-character pieces (128 bytes each), with a shorter final
			// piece. For example, a 300-byte certificate gives 600 hex characters, which makes 2
			// full pieces with 88 characters left over, so there are 3 packets of 256, 256 and 88
			// characters.
			int len = hexdata.length()/256;
			int n = hexdata.length()%256;
			if(n!=0)
				len=len+1;
			for(int i=0;i<len;i++)
			{
				if(i==len-1)
					x509list.add(hexdata.substring(i*256));
				else
					x509list.add(hexdata.substring(i*256,(i+1)*256));
			}
			String ucon =  "10370" + uContainer ;
			String sendString="";
			for(int i=0;i<len;i++)
			{
				// The packet index is characters 6–7 of IntToByteHex(i), its lowest byte, placed
				// between the container field and the piece.
				String mInt = FileManager.IntToByteHex(i);
				mInt = mInt.substring(6, 8);
				sendString=ucon + mInt + x509list.get(i);
				Log.d("CertImport", "sendString "+sendString);
		        if(!simHelper.writeCMDSmall(sendString))return false;
		        String string = "";
		        try{
		        	string = getRet();
		        	RefUtil.d(string);
		        	// For any packet, a reply starting with "10370d" but not "10370d0101" aborts
		        	// the import. A reply without that prefix is tolerated, and the loop goes on
		        	// to the next packet.
		        	if(string.toLowerCase().startsWith("10370d")&&!string.toLowerCase().startsWith("10370d0101"))return false;
		        }catch(Exception e){
		        	return false;
		        }
		        // True is returned only when the last packet is acknowledged with success. If it
		        // is not, the loop ends and the method returns false.
		        if(string.toLowerCase().startsWith("10370d0101")&&i==len-1)//最后一个数据包写入成功
		        {
		        	return true;
		        }
			}
			
		}else{
			return false;
		}
		return false;
	}
	
	
	/**
	 * 导出容器证书  
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 * @return
	 */
	public byte[] VCard_ExportCert(int uConNum){
		
		if (!isopendev) return null;
		//导出证书
		
		// 首包附带本地缓存证书的 SHA1 摘要，无缓存时为 "0100"
		String mAppendData = "0100";
		// A certificate cached under "pgpTmpData" in the app files directory, if present, changes
		// the first request.
		String path = mContext.getFilesDir().getAbsolutePath() + "/pgpTmpData";
		File f = new File(path);
		// readX509FromFile returns null when the file is missing or unreadable, so the default
		// "0100" is kept.
		byte[] x509Data = readX509FromFile(f);
		if (f.exists() && x509Data != null) {
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(x509Data);
				byte[] digest = sha1.digest();
				// The appended value is a one-byte length followed by the digest in hex. For SHA1
				// this means a count of 20 and then 40 hex characters.
				if(digest!=null)
					mAppendData = FileManager.IntToByteOneHex(digest.length) + FileManager.bytesToHex(digest);
			}catch(Exception e){
				return null;
			}
		}
			
		int mIndex = 0;
		String cmd = "";
		String mResultStr = "";
		while (true) {
			String str = "";
			// Each request carries the container, a packet index starting at 0, and, on the first
			// request only, the digest data, because mAppendData is emptied right after the send.
			cmd ="100c0" +uConNum +  FileManager.IntToByteOneHex(mIndex) + mAppendData;
			simHelper.writeCMDSmall(cmd);
			mAppendData = "";
			try{
				str = getRet();
				RefUtil.d(str);
			}catch(Exception e){
				return null;
			}
			// 无权限时停止读取
			if (str.equals("100c0d0104")) return null;
			// This status makes the method return the cached file bytes read above instead of data
			// from the card.
			if (str.equals("100c0d0105")) return x509Data;
			// This exact reply ends the transfer, and everything gathered so far is decoded as one
			// hex string.
			if (str.equals("100c0f03efefef")) {//接收完毕
				try{
					return FileManager.hexToBytes(mResultStr);
				}catch(Exception e1){
					return null;
				}
			}
			// Each data reply adds everything after its four-character echo. A reply without the
			// "100c" prefix adds nothing, but the index still advances.
			if (str.startsWith("100c")) {
				mResultStr = mResultStr + str.substring(4);
			}
			mIndex++;
		}
	}
	
	/**
	 * 导出容器证书--带进度
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 */
	public byte[] VCard_ExportCertCallBack(int uConNum, ExportCertListener callBack) throws TimeoutException {
		
		// Speaks the same export protocol as VCard_ExportCert, but reports send, read and
		// permission failures by throwing TimeoutException instead of returning null.
		if (!isopendev) return null;
		//导出证书
		
		String mAppendData = "0100";
		String path = mContext.getFilesDir().getAbsolutePath() + "/pgpTmpData";
		File f = new File(path);
		byte[] x509Data = readX509FromFile(f);
		if (f.exists() && x509Data != null) {
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(x509Data);
				byte[] digest = sha1.digest();
				if(digest!=null)
					mAppendData = FileManager.IntToByteOneHex(digest.length) + FileManager.bytesToHex(digest);
			}catch(Exception e){
				return null;
			}
		}
			
		int mIndex = 0;
		String cmd = "";
		boolean isContinue = true;
		byte[] resultData = null;
		int all =0;
		String mResultStr = "";
		while (isContinue) {
			cmd ="100c0" +uConNum +  FileManager.IntToByteOneHex(mIndex) + mAppendData;
			String mStr = "";
			boolean ret = simHelper.writeCMDSmall(cmd);
			// Unlike VCard_ExportCert, a failed send is treated as an error here.
			if (!ret) {
				throw new TimeoutException("与卡片通信失败，下发数据异常");
			}
			mAppendData = "";
			 try{
				mStr = getRet();
				RefUtil.d(mStr);
			}catch(Exception e){
				throw new TimeoutException("与卡片通信失败，读取数据异常");
			} 
			if (mStr.equals("100c0d0104")) {
				throw new TimeoutException("无权限");
			}
			if (mStr.equals("100c0d0105")) return x509Data;
			// After the terminator, the gathered hex is decoded; a decode failure yields null
			// rather than an exception.
			if (mStr.equals("100c0f03efefef")) {//接收完毕
				try{
					resultData = FileManager.hexToBytes(mResultStr);
				}catch(Exception e){
					resultData = null;
				}
				break;
			}
			if (mStr.startsWith("100c")) {
				mStr=mStr.substring(4);
				mResultStr = mResultStr + mStr;
				if (callBack != null) {
					// The listener receives the byte count and hex of the current packet, then the
					// byte count and hex of all packets so far. For example, a 256-character
					// packet reports 128.
					all = mStr.length()/2;
					int len = mResultStr.length()/2;
					callBack.exportCertCallBack(all, mStr, len, mResultStr);
				}
			} 
			mIndex++;
		}
		return resultData;
	}
	
	private void writeX509ToFile(File file, byte[] buffer) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			raf.write(buffer);
		}catch(IOException e){
			
		}
	}
	
	/**
	 * The buffer is sized from the file length and filled with one read call. Any IOException,
	 * including a missing file, gives null.
	 */
	private byte[] readX509FromFile(File file) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			byte[] buffer = new byte[(int)raf.length()];
			raf.read(buffer);
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 产生容器公私密钥对
	 * 参数：
	 * uConNum 容器编号 取值为 1-4
	 */
	public boolean VCard_GenerateKeyPair(final int uConNum){
		//判断有没有打开设备
		if (!isopendev) return false;
		if( uConNum > 0 && uConNum <= 4){
			// Only the exact reply "10380d0101" counts as success.
			String sendString = "10380" + uConNum ;
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("10380d")) return false;
				if(!string.toLowerCase().equals("10380d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	
	/**
	 *获取公钥信息  
	 *参数：
	 * uConNum 容器编号 取值为 1-4
	 */
	public byte[] VCard_GetPubKeyInfo(final int uConNum){
		//判断有没有打开设备
		if (!isopendev) return null;
		if( uConNum > 0 && uConNum <= 4){
			String sendString = "10390" + uConNum ;
			if(!simHelper.writeCMDSmall(sendString)) return null;
			String string = "";
			try{
				string = getRet();
				RefUtil.d("VCard_GetPubKeyInfo: "+string);
				if(!string.toLowerCase().startsWith("1039")) return null;
				// Only the exact reply "10390d0100" means no key. Other replies starting with
				// "1039" are decoded from character 4 onward.
				if (string.toLowerCase().equals("10390d0100")) return null;
				String data = string.substring(4);
				return FileManager.hexToBytes(data);
			}catch(Exception e){
				return null;
			}
		}else{
			return null;
		}
	}
	
	
	
	/**
	 *导入公钥到容器  
	 *参数：
	 * uConNum 容器编号 取值为 1-4
	 * data 数据区指针
	 */
	public boolean VCard_ImportPubKey(int uConNum,byte[] data)
	{
		//判断有没有打开设备
		if (!isopendev) return false;
		if( uConNum > 0 && uConNum <= 4){
			if(data.length<=0)return false;
			// The key bytes follow the container field as hex, with no length field.
			String sendString="103a0"+uConNum;
			sendString=sendString+FileManager.bytesToHex(data);
			RefUtil.d("VCard_ImportPubKey"+sendString);
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("103a")) return false;
				if(!string.toLowerCase().equals("103a0d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 *导入私钥到容器  
	 *参数：
	 * uConNum 容器编号 取值为 1-4
	 * data 数据区指针
	 */
	public boolean VCard_ImportPriKey(int uConNum,byte[] data) {
		//判断有没有打开设备
		if (!isopendev) return false;
		if( uConNum > 0 && uConNum <= 4){
			if(data.length<=0)return false;
			String sendString="103b0"+uConNum;
			sendString=sendString+FileManager.bytesToHex(data);
			// Only the method name is logged here, while VCard_ImportPubKey logs the whole
			// command.
			RefUtil.d("VCard_ImportPriKey");
			if(!simHelper.writeCMDSmall(sendString)) return false;
			String string = "";
			try{
				string = getRet();
				RefUtil.d(string);
				if(!string.toLowerCase().startsWith("103b")) return false;
				if(!string.toLowerCase().equals("103b0d0101")) return false;
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	
	
	
	/**
	 *公钥运算  
	 *参数：
	 * uConNum 容器编号 取值为 1-4
	 * nType   1：加密运算  2：验签运算
	 * inData 输入数据   加密运算的数据长度不能大于117，且为非零值，验签运算的数据长度为128
	 * 返回运算结果
	 */
	public byte[] VCard_PubKeyOperation(int uConNum,int nType,byte[] inData){
		//判断有没有打开设备
		if (!isopendev) return null;
		if( uConNum > 0 && uConNum <= 4){
			// For nType 1, the input must be 1 to 117 bytes. For nType 2, it must be exactly 128
			// bytes.
			if(nType!=1 && nType !=2 ){
				RefUtil.d("nType is 2 or 1");
				return null;
			}
			//发送字符
			String sendString = "10250" + uConNum ;
			if (nType == 1) {
				if (inData.length>117) return null;
				if (inData.length<=0) return null;
				sendString = sendString + "01";
			}
			else{
				if(inData.length != 128)return null;
				sendString = sendString + "02";
			}
			// 长度
			String mInt = FileManager.IntToByteHex(inData.length);
			// The length field is the lowest byte of the hex length, so 128 bytes are sent as
			// "80".
			mInt = mInt.substring(6, 8);
			sendString = sendString + mInt;
			// 数据
			sendString = sendString + FileManager.bytesToHex(inData);
			RefUtil.d("PubKeyOperation "+sendString);
			if (!simHelper.writeCMDSmall(sendString)) return null;
			String string = "";
			// Up to ten reads are tried. An exception from getRet is printed and the next read is
			// attempted, and null is returned once all ten are used.
			for(int i = 0; i < 10; i++){
				try{
					string = getRet();
					if(string == null){
						Thread.sleep(100);
						continue;
					}
					RefUtil.d("ret" +string);
					// The exact reply "10250d0100" means failure; any other reply starting with
					// "1025" is decoded from character 4 onward.
					if (string.toLowerCase().startsWith("1025")) {
						if (string.toLowerCase().equals("10250d0100")){
							RefUtil.d("公钥运算,密钥为空");
							return null;
						}
						String result = string.substring(4);
						return	FileManager.hexToBytes(result);
					}
					else if ("100B0d0100".equals(string.toLowerCase())) {
						RefUtil.d("验证登录失败"); 
						return null;
					} 
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else{
			return null;
		}
		return null;
	}
	
	/**
	 *私钥运算  
	 *参数：
	 * uConNum 容器编号 取值为 1-4
	 * nType   取值为 1 或 2
	 * inData 输入数据   nType 为 2 时数据长度不能大于128，且为非零值
	 * 返回运算结果
	 */
	public byte[] VCard_PriKeyOperation(int uConNum,int nType,byte[] inData)
	{
		//判断有没有打开设备
		if (!isopendev) return null;
		if( uConNum > 0 && uConNum <= 4){
			if(nType!=1 && nType !=2 ){
				RefUtil.d("nType is 2 or 1");
				return null;
			}
			//发送字符
			String sendString = "10260" + uConNum ;
			// nType 1 applies no length check; only nType 2 limits the input to 1 to 128 bytes.
			if (nType == 1)
				sendString = sendString + "01";
			else{
				if(inData.length>128 || inData.length<=0) return null;
				sendString = sendString + "02";
			}
			// 长度
			String mInt = FileManager.IntToByteHex(inData.length);
			mInt = mInt.substring(6, 8);
			sendString = sendString + mInt;
			// 数据
			sendString = sendString + FileManager.bytesToHex(inData);
			if (!simHelper.writeCMDSmall(sendString)) return null;
			String string = "";
			// Unlike VCard_PubKeyOperation, only one read is made, and any exception gives null.
			try{
				string = getRet();
				RefUtil.d(string);
				if(string.toLowerCase().startsWith("1026")) {
					if (string.toLowerCase().equals("10260d0100")) {
						RefUtil.d("私钥运算失败");
						return null;
					}
					String result = string.substring(4);
					return	FileManager.hexToBytes(result);
				} 
				else if ("100B0d0100".equals(string.toLowerCase())) {
					RefUtil.d("验证登录失败"); 
					return null;
				} 
			} catch (Exception e) {
				return null;
			}
		}
		else
		{
			return null;
		}
		return null;
	}
	
	/**
	 * 枚举sm4密钥列表
	 */
	public List<String> VCard_SM4List(){
		//判断有没有打开设备
		if (!isopendev) return null;
		List<String> mList = new ArrayList<String>();
		String sendString ="103C";
		if(!simHelper.writeCMDSmall(sendString)) return null;
		String string = "";
		try{
			string = getRet();
			RefUtil.d("枚举SM4密钥 "+string);
			if(!string.toLowerCase().startsWith("103c")) 
				return null;
			if (string.toLowerCase().equals("103c0d0100"))
				return null;
			// The payload is split on "f5". Each non-empty entry is a one-byte length followed by
			// that many name bytes. For example, "03aabbcc" yields the three bytes aa, bb and cc.
			String temp = string.substring(4);
			String[] keynames = temp.split("f5");
			for (int i = 0; i < keynames.length; i++) {
				if (!"".equals(keynames[i])) {
					String data = keynames[i];
					int length = FileManager.hexToInt(data.substring(0, 2), 0);
					// Entries declaring more than 8 bytes are skipped rather than failing the
					// whole list.
					if (length <= 8) {
						byte[] temp2 = FileManager.hexToBytes(data.substring(2,(length * 2) + 2));
						// The bytes are turned into text with the platform default charset, the
						// same charset getBytes uses when keys are created.
						mList.add(new String(temp2));
					}
				}
			}
		}catch(Exception e){
			return null;
		}
		return mList;
	}
	
	/**
	 *******************************************************************
	 * Description:SM4密钥创建 
	 * @param keyname 密钥名称 最大为6个字节
	 *******************************************************************
	 */
	public boolean VCard_SM4CreateKey(String keyname){
		if (!isopendev) return false;
		if(keyname == null)return false;
		// The limit is 6 bytes in the default charset, not 6 characters, so multibyte characters
		// use more of it.
		if(keyname.getBytes().length>6)
		{
			RefUtil.d("keyname 大于六字节");
			return false;
		}
		String length = FileManager.IntToByteHex(keyname.getBytes().length);
		length = length.substring(6, 8);
		// The frame is "103df5", then the name length byte, then the name bytes as hex. For
		// example, a 4-byte name gives the length field "04".
		String sendString ="103df5" +length + FileManager.bytesToHex(keyname.getBytes());
		if(!simHelper.writeCMDSmall(sendString)) return false;
		String string = "";
		try{
			string = getRet();
			RefUtil.d(string);
			if(!string.toLowerCase().startsWith("103d0d")) return false;
			if(!string.toLowerCase().equals("103d0d0101")) return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	
	/**
	 *******************************************************************
	 * Description:SM4密钥导出 
	 * @param keyname 密钥名称 最大为8个字节
	 *******************************************************************
	 */
	public byte[] VCard_SM4ExportKey(String keyname){
		if (!isopendev) return null;
		if(keyname == null)
		{
			return null;
		}
		// Export allows names up to 8 bytes, while creation stops at 6.
		if(keyname.getBytes().length>8)
		{
			RefUtil.d("keyname 大于八字节");
			return null;
		}
		
		String length = FileManager.IntToByteHex(keyname.getBytes().length);
		length = length.substring(6, 8);
		String sendString ="103ef5" +length + FileManager.bytesToHex(keyname.getBytes());
		RefUtil.d("VCard_SM4ExportKey"+sendString);
		if(!simHelper.writeCMDSmall(sendString)) return null;
		String string = "";
		try{
			string = getRet();
			if(!string.toLowerCase().startsWith("103e"))
				return null;
			if ("103e0d0100".equals(string.toLowerCase())) {
				RefUtil.d("导出SM4 密钥失败"); 
				return null;
			}
			// The key bytes are everything after the four-character echo. VCard_SM4Symmetric
			// depends on this result.
			String temp = string.substring(4); 
			return FileManager.hexToBytes(temp);
		}catch(Exception e){
			return null;
		}
	}
	
	//导入SM4密钥
	public boolean VCard_SM4ImportKey(String keyname,byte[] keyData)
	{
		if (!isopendev) return false;
		if(keyname == null)
		{
			return false;
		}
		if(keyname.getBytes().length>8)
		{
			RefUtil.d("keyname 大于八字节");
			return false;
		}
		// Exactly 16 bytes are required, the 128-bit SM4 key size.
		if(keyData.length!=16)
		{
			return false;
		}
		String length = FileManager.IntToByteHex(keyname.getBytes().length);
		length = length.substring(6, 8);
		// The frame order here is command, key, "f5", length and name; in the create and delete
		// frames, "f5" follows the command directly.
		String sendString="103f" + FileManager.bytesToHex(keyData)+"f5" + length + FileManager.bytesToHex(keyname.getBytes());
		RefUtil.d("VCard_SM4ImportKey");
		if(!simHelper.writeCMDSmall(sendString)) return false;
		String string = "";
		try{
			string = getRet();
			RefUtil.d(string);
			if(!string.toLowerCase().startsWith("103f"))return false;
			if(!string.toLowerCase().startsWith("103f0d0101"))return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	//删除指定名称密钥
	public boolean VCard_DeleteKey(String keyname)
	{
		if (!isopendev) return false;
		if(keyname == null)
		{
			return false;
		}
		if(keyname.getBytes().length>8)
		{
			RefUtil.d("keyname 大于八字节");
			return false;
		}
		
		String length = FileManager.IntToByteHex(keyname.getBytes().length);
		length = length.substring(6, 8);
		// The frame is "1022f5", the name length byte, then the name bytes, so a name is matched
		// the same way VCard_SM4ExportKey matches it.
		String sendString="1022f5" +length + FileManager.bytesToHex(keyname.getBytes());
		if(!simHelper.writeCMDSmall(sendString)) return false;
		String string = "";
		try{
			string = getRet();
			RefUtil.d(string);
			if(!string.toLowerCase().startsWith("10220d"))return false;
			if(!string.toLowerCase().startsWith("10220d0101"))return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 *******************************************************************
	 * Description:SM4对称运算   
	 * @param keyname  密钥名称 最大为八个字节
	 * @param inData	 对称运算数据区
	 * @param ivData	 对称运算IV向量
	 * @param sSymmetrictype 用于指定产生结果使用的模式 1 electronic codebook mode (ECB) 模式，其他值 cipher-block chaining mode (CBC) 模式
	 * @param Encrypt	 加密=0, 解密=1
	 * @param outData  对称运算输出数据区
	 * @return
	 *******************************************************************
	 */
	public boolean VCard_SM4Symmetric(String keyname,byte[] inData,byte[] ivData,int sSymmetrictype,int Encrypt,byte[] outData)
	{
		//判断有没有打开设备
		if (!isopendev) return false;
		// The key is first exported from the card, and the cipher then runs locally. The export
		// still happens when Encrypt turns out to be invalid, because that check comes after it.
		byte[] keyBytes = VCard_SM4ExportKey(keyname);
		if(keyBytes == null){
			return false;
		}
		if(Encrypt!=0 && Encrypt!=1)
			return false;
		SM4_Context ctx = new SM4_Context();  
	    SM4 sm4 = new SM4();  
	    ctx.isPadding = true;
	    byte[] tmp ;
	    try{
	    	if(Encrypt==0)
	    	{
	    		// Encryption sets mode 1 with the encrypt key schedule, and decryption sets mode 0
	    		// with the decrypt schedule. Padding is on for both.
	    		ctx.mode = 1;  
	    		sm4.sm4_setkey_enc(ctx,keyBytes);
	    	}
	    	else
	    	{
	    		ctx.mode = 0;  
	    		sm4.sm4_setkey_dec(ctx,keyBytes); 
	    	}
	    	// Only the value 1 selects ECB; every other value runs CBC with ivData.
	    	if(sSymmetrictype==1)//ECB
	    	{
	    		tmp = sm4.sm4_crypt_ecb(ctx, inData); 
	    		if(tmp == null)
	    			return false;  
	        	if(tmp.length>0){
	        		// The result is copied into the caller's outData. If outData is too small,
	        		// arraycopy throws, the exception is printed, and the method returns false.
	        		System.arraycopy(tmp,0,outData,0,tmp.length);  
	        	}else{
	        		return false; 
	        	}
	    	}
	    	else//CBC    
	    	{
	    		tmp = sm4.sm4_crypt_cbc(ctx, ivData, inData);  
	    		if(tmp == null)
	    			return false;  
	        	if(tmp.length<=0)
	        		return false; 
	        	System.arraycopy(tmp,0,outData,0,tmp.length);  
	        	RefUtil.d("tmp"+tmp.length);
	    	}
	    	return true;
	    }catch (Exception e) { 
	    	e.printStackTrace();
	    } 
		return false;
	}
	
	/**
	 * 接收返回数据
	 * @return String
	 */
	private String getRet() throws Exception{
		// 读取字符
		String bakString = simHelper.readCMD();
		if(bakString == null){
			throw new Exception("ret null.");
		}
		// The reply is lowercased here, which is why callers compare against lowercase status
		// strings.
		bakString = bakString.toLowerCase();
		if(!bakString.contains("fefef8")){
			throw new Exception("mitavik card channel error." + bakString);
		}
		if(bakString.indexOf("fefef8")>=0) {
			// Ten characters are skipped from the start of the marker, six for the marker and four
			// more. The next two characters give a byte count. For example, "0510210d0101" gives 5
			// bytes, so "10210d0101" is returned. With a count of zero, the string is returned
			// with its "00" count still at the front.
			bakString = bakString.substring(bakString.indexOf("fefef8") + 10);
			String lenString = bakString.substring(0, 2);
			int lenInt = FileManager.hexToInt(lenString, 0);
			if (lenInt != 0) {
				bakString = bakString.substring(2, 2 + lenInt * 2);
			}
		}
		return bakString;
	}
	
	/**
	 * Receives progress from VCard_ExportCertCallBack after each data packet. Lengths are byte
	 * counts, and the data strings are hex.
	 */
	public interface ExportCertListener{
		/**
		 * 证书导出回调
		 * @param packetLength  当前包数据长度
		 * @param packetData	当前包数据
		 * @param totalLength	所有包数据长度
		 * @param totalData		所有包数据
		 */
		void exportCertCallBack(int packetLength, String packetData, int totalLength, String totalData);
	}
	
}
