/*
 * Drives a USB HID card reader on Android. openDevice finds the reader by vendor and product id
 * and claims its plain HID interface; when permission is still missing, mUsbReceiver finishes the
 * open once access is granted. Most commands build a frame in a byte array (0x02 0x08, length,
 * reserved zero, command, data, XOR checksum), send it as HID feature reports through
 * HidD_SetFeature and read the reply with HidD_GetFeature. HDRead_Write and the HDRead_* readers
 * split frames longer than one 32-byte report. On top of this sit contactless block, contact-slot,
 * APDU, magnetic-track and identity-card operations, plus native helpers chained by
 * paymentInterface.
 */
package com.solravan.usbdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds one reader's connection state per instance. The constructor registers a broadcast receiver
 * that closeDevice unregisters, so each instance should be closed once. Each construction replaces
 * the static PendingIntent.
 */
public final class HdosUsbDeviceLib {

	private final static String TAG = "com.solravan.usbdevice.HdosUsbDeviceLib";
	/**
	 * Compared with each attached device in openDevice. The loop does not stop at a match, so with
	 * several matching readers the last one enumerated is used.
	 */
	private final static int VendorID = 0x072f;
	private final static int ProductID = 0x90d5;

	/**
	 * The same action string builds the PendingIntent passed to requestPermission and the
	 * receiver's IntentFilter, which is how the grant result reaches mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION";
	private static PendingIntent mPendingIntent;

	private Context MainActivityContext;

	private UsbManager myUsbManager;
	private UsbDevice myUsbDevice;
	private UsbDeviceConnection myDeviceConnection;
	private UsbInterface myInterface;

	/**
	 * Used only by demoBeepOn, which sends SendBuffer without the one-byte offset that
	 * HidD_SetFeature applies and reads the reply into RecvBuffer. HidD_GetFeature declares a
	 * local RecvBuffer that hides this field.
	 */
	byte[] RecvBuffer = new byte[32]; // 接收数据缓存
	byte[] SendBuffer = new byte[32]; // 发送数据缓存
	int[] SendLength = new int[1]; // SendLength[0]为发送数据的长度
	int[] RecvLength = new int[1];

	/**
	 * Set by PICC_Reader_Select: 1 after selecting with mode Reader_Request, 2 for any other mode.
	 */
	private int _cardtype = 0; // 当前操作的卡类型
	/**
	 * Flipped between 0 and 1 on each PICC_Reader_Application call.
	 */
	private byte _FLAG = 0;

	/**
	 * When true, ICC_Reader_pre_PowerOn inspects the reset reply and may run a PPS exchange and an
	 * ETU change. It is static, so it applies to every instance.
	 */
	private static boolean ppsEnabled = true;
	/**
	 * Receives bytes 7 and 8 of a contactless reply whose byte 7 has high nibble 0xF, saved by
	 * HDRead_PICCReader for the follow-up frame. Only the first two of the three slots are
	 * written.
	 */
	private byte[] longtimedata = new byte[3];
	/**
	 * Signal between HDRead_PICCReader, which sets it to 1, and PICC_Reader_Application, which on
	 * its next call sends longtimedata instead of pCommand and resets it to 0. Being static, it is
	 * shared by all instances.
	 */
	private static int flagLong = 0;

	// 错误代码
	public static final int IFD_OK = 0; // 操作成功
	private static final int IFD_UnConnected = -12; // 设备未连接
	private static final int IFD_CheckSumError = -15; // 校验码错

	private static final int IFD_ICC_NoExist = -2; // 请放入IC卡
	private static final int IFD_ICC_NoResponse = -4; // IC卡无应答
	private static final int IFD_ICC_TypeError = -1; // IC未激活

	// 字节定义
	private static final byte CardCommandT1 = 0x02;
	/**
	 * Written at frame index 2 of every command frame, which is also the first byte each XOR
	 * checksum covers.
	 */
	private static final byte CardCommandT3 = 0x08;
	private static final byte CardCommandT4 = 0x02;

	private static final byte Reader_Mag = 0x30;
	private static final byte GetTimeOut = (byte) 0xB3;

	private static final byte Reader_Request = (byte) 0x41;
	private static final byte Reader_SetType = (byte) 0x87;

	private static final byte Reader_SetTypeA = (byte) 0x41;
	private static final byte Reader_SetTypeB = (byte) 0x42;

	private static final byte PowerOnTypeA = (byte) 0x85;
	private static final byte PowerOnTypeB = (byte) 0x88;

	/**
	 * Replaces the 0x02 at frame index 1 in every report of a frame except the last when the frame
	 * spans several reports. Replies use the same value at index 1 to announce that continuation
	 * reports follow.
	 */
	private static final byte CPUOVERFLOWTITLE1 = (byte) 0x82;
	private static final byte ID_READ = (byte) 0xB4;

	private static final byte Reader_pre_PowerOn = (byte) 0x74;
	private static final byte Reader_Application = (byte) 0x72;
	private static final byte Reader_PowerOff = (byte) 0x73;
	private static final byte SetCpuETU = (byte) 0x7a;

	private static final byte Reader_anticoll = (byte) 0x42;

	private static final byte Reader_Authentication = (byte) 0x44;
	private static final byte Reader_LoadKey = 0x4C;
	private static final byte Reader_Authentication_Pass = 0x44;
	private static final byte Reader_Read = 0x46;
	private static final byte Reader_Write = 0x47;

	private static final byte Reader_Application1 = (byte) 0x86;

	static {
		// Runs at class initialization, so a missing native library makes the class fail to load
		// with UnsatisfiedLinkError before any USB code runs.
		System.loadLibrary("HdosIdentityCard");
	}

	/**
	 * 构造函数
	 */
	public HdosUsbDeviceLib(Context con) {
		// Stores the Context for service lookup and receiver registration. It then builds the
		// permission PendingIntent (request code 0, no flags) and registers mUsbReceiver, so that
		// a later requestPermission from openDevice gets its answer there.
		this.MainActivityContext = con;

		mPendingIntent = PendingIntent.getBroadcast(MainActivityContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		MainActivityContext.registerReceiver(mUsbReceiver, filter);
	}

	/**
	 * 打开设备
	 * 
	 * @return 成功true
	 */
	public boolean openDevice() {
		// Works in three stages: pick the device by ids, pick its plain HID interface, then open
		// and claim it if permission is already held. Returns true only when the claim stored the
		// connection, because the final demoBeepOn goes through isOpen. Without permission it
		// requests it and returns false, leaving mUsbReceiver to open the device when access is
		// granted.
		myUsbManager = (UsbManager) MainActivityContext
				.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		// No attached USB devices: return before touching any field, so state from an earlier call
		// is kept.
		if (deviceList.size() <= 0) {
			return false;
		}

		if (!deviceList.isEmpty()) {
			for (UsbDevice myUsbD : deviceList.values()) {
				Log.d(TAG, "DeviceInfo: " + myUsbD.getVendorId() + " , " + myUsbD.getProductId());
				Log.d(TAG, "interface count: " + myUsbD.getInterfaceCount());

				if (myUsbD.getVendorId() == VendorID && myUsbD.getProductId() == ProductID) {
					myUsbDevice = myUsbD;
					// requestPermission does not wait for the answer. The following demoBeepOn
					// re-checks hasPermission through isOpen, so no frame is sent unless access
					// already exists by then.
					if (!myUsbManager.hasPermission(myUsbDevice)) {
						myUsbManager.requestPermission(myUsbDevice, mPendingIntent);
						demoBeepOn();
					}
				}
			}
		}

		// 找到设备接口
		if (myUsbDevice != null) {
			int interfaceCounts = myUsbDevice.getInterfaceCount();
			Log.d(TAG, "interfaceCounts : " + interfaceCounts);

			for (int i = 0; i < interfaceCounts; i++) {
				UsbInterface usbInterface = myUsbDevice.getInterface(i);

				Log.d(TAG, "interface class =" + usbInterface.getInterfaceClass()
						+ " ;InterfaceSubclass=" + usbInterface.getInterfaceSubclass()
						+ " ;InterfaceProtocol=" + usbInterface.getInterfaceProtocol());

				// Class 3 is the USB HID class. Subclass 0 and protocol 0 exclude boot keyboard
				// and mouse interfaces, and the first matching interface is kept.
				if (usbInterface.getInterfaceClass() == 3 && usbInterface.getInterfaceSubclass() == 0
						&& usbInterface.getInterfaceProtocol() == 0) {
					myInterface = usbInterface;
					break;
				}
			}
		}
		
		
		
		// 打开设备
		if (myInterface != null) {
			if (myUsbManager.hasPermission(myUsbDevice)) {
				Log.d(TAG, "has permission");
				
				UsbDeviceConnection conn = null;
				// 在open前判断是否有连接权限；对于连接权限可以静态分配，也可以动态分配权限
				if (myDeviceConnection != null) {
					// An earlier connection is closed and cleared first, so a failed reopen below
					// leaves myDeviceConnection null and isOpen false.
					myDeviceConnection.close();
					myDeviceConnection = null;
				}
				conn = myUsbManager.openDevice(myUsbDevice);
				if (null == conn) {
					return false;
				}
				// With force true, Android may disconnect a kernel driver bound to the interface.
				// On failure the new connection is closed, myDeviceConnection stays null and the
				// beep below returns false.
				if (conn.claimInterface(myInterface, true)) {
					myDeviceConnection = conn;
				} else {
					conn.close();
				}

				// 检测是硬件否存在
				return demoBeepOn();
			} else {
				Log.d(TAG, "no permission");
			}
		}
		return false;
	}

	/**
	 * 设备是否打开
	 * 
	 * @return true;
	 */
	public boolean isOpen() {

		// All four fields must be set and permission must still hold. Every public command that
		// checks this returns IFD_UnConnected (-12) when it fails.
		if (myUsbManager != null && myUsbDevice != null && myInterface != null
				&& myDeviceConnection != null
				&& myUsbManager.hasPermission(myUsbDevice)) {
			return true;
		}
		return false;
	}

	public boolean demoBeepOn() { // 蜂鸣器响
		// The result is decided by isOpen alone; neither control transfer's return value affects
		// it.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return false;
		}

		// Sent with the class SET_REPORT request (0x21, 0x09) and value 0x20, so SendBuffer[0] is
		// the first byte on the wire, unlike frames sent through HidD_SetFeature where index 0 is
		// dropped. The reply is then read with GET_REPORT (0xA1, 0x01) into the 32-byte
		// RecvBuffer.
		SendLength[0] = deviceOnCmd(SendBuffer); // 控制指令
		myDeviceConnection.controlTransfer(0x21, 0x09, 0x20, 0, SendBuffer,
				SendLength[0], 0);

		// 读响应
		myDeviceConnection.controlTransfer(0xA1, 0x01, 0x20, 0, RecvBuffer,
				RecvBuffer.length, 0);

		Log.i(TAG, "beepOn");
		return true;
	}

	// 设备复位命令
	private int deviceOnCmd(byte[] sData) {
		// Fills the eight-byte beep frame and returns its length, or -1 if the buffer is shorter
		// than eight bytes. The layout is the one used elsewhere shifted down by one index,
		// because demoBeepOn sends the buffer as is. Bytes 2 and 3 hold length 2 (command plus
		// count), and byte 4 is zero like the reserved byte of the other frames.
		if (sData.length < 8)
			return -1;

		sData[0] = 0x02; // 固定值
		sData[1] = 0x08; // 固定值
		sData[2] = 0x00; // len1 数据长度的第一个字节
		sData[3] = 0x02; // len2 数据长度的第二个字节
		sData[4] = 0x00; // len3 数据长度的第三个字节

		sData[5] = (byte) 0xB2; // 蜂鸣器
		sData[6] = 20; // 响n声
		// XOR of bytes 1 to 6: 0x08^0x00^0x02^0x00^0xB2^0x14 = 0xAC. This is the same rule as the
		// other frames, which XOR from the 0x08 byte up to the last data byte.
		sData[7] = (byte) 0xAC; // 校验码

		return 8;
	}

	// Mifare 金额接口
	public int requestM1(byte[] RecvBuf) {
		// Runs the type A selection sequence, where each step must return 0. The first failure
		// maps to -1 (set type), -2 (request), -3 (anticollision) or -4 (select). On success
		// RecvBuf holds the UID as written by PICC_Reader_anticoll, with the length byte first,
		// and 0 is returned.
		int recLen = 0;

		// 设置 A 卡模式
		recLen = PICC_Reader_SetTypeA();
		if (recLen != 0) {
			return -1;// 设置寻卡模式失败
		}

		// 寻卡
		recLen = PICC_Reader_Request();
		if (recLen != 0) {
			return -2;//寻卡失败
		}

		// 防冲突
		recLen = PICC_Reader_anticoll(RecvBuf);
		if (recLen != 0) {
			return -3;// 防冲突
		}

		// Passing Reader_Request (0x41) makes PICC_Reader_Select send command 0x43 and record card
		// type 1.
		recLen = PICC_Reader_Select(Reader_Request);
		if (recLen != 0) {
			return -4;//选卡失败
		}
		return recLen;

	}

	// 上电
	public int PICC_Reader_pre_PowerOn(byte[] RecvBuf) {
		// Uses the same four steps and codes as requestM1, then the type A power-on. RecvBuf first
		// receives the UID and is then overwritten from index 0 by the power-on reply, whose
		// length is returned. A zero-length reply counts as failure (-5), as does any negative
		// code.
		int recLen = 0;
		recLen = PICC_Reader_SetTypeA();
		if (recLen != 0) {
			return -1;
		}

		// 寻卡
		recLen = PICC_Reader_Request();
		if (recLen != 0) {
			return -2;
		}

		// 防冲突
		recLen = PICC_Reader_anticoll(RecvBuf);
		if (recLen != 0) {
			return -3;
		}

		recLen = PICC_Reader_Select(Reader_Request);
		if (recLen != 0) {
			return -4;
		}

		recLen = PICC_Reader_PowerOnTypeA(RecvBuf);
		if (recLen <= 0) {
			return -5;// A上电
		}
		return recLen;
	}

	// M1 写入内容（写内容需要身份验证）
	/**
	 * @param Block
	 *            卡扇区地址
	 * @param result
	 *            要写入的内容
	 */
	public int writeMifareCard(byte bcd, byte Block, byte Authentication_Mode,
							   byte[] pKey, byte[] result) {
		// Loads the key, authenticates with bcd, then writes the 16 bytes of result to Block. It
		// stops at the first step that does not return 0, with -1, -2 or -3. bcd is used only for
		// key loading and authentication and Block only for the write, so the two can differ.
		if (PICC_Reader_LoadKey(bcd, Authentication_Mode, pKey) != 0) {
			return -1;
		} else {
			if (PICC_Reader_Authentication(bcd, Authentication_Mode) != 0) {
				return -2;
			} else {
				if (PICC_Reader_Write(Block, result) != 0) {
					return -3;
				}
			}

		}
		return 0;
	}

	// 读M1卡信息
	public int readMifareCard(byte bykeyBlock, byte Block,
			byte Authentication_Mode, byte[] pKey, byte[] RecvBuf) {

		// Uses the same key-load and authentication sequence as writeMifareCard with bykeyBlock,
		// then reads Block. On success RecvBuf receives 16 bytes, so it must hold at least that
		// many.
		if (PICC_Reader_LoadKey(bykeyBlock, Authentication_Mode, pKey) != 0) {
			return -1;
		} else {
			if (PICC_Reader_Authentication(bykeyBlock, Authentication_Mode) != 0) {
				return -2;
			} else {
				if (PICC_Reader_Read(Block, RecvBuf) != 0) {
					return -3;
				}
			}
		}
		return 0;
	}

	// 非接触A密码认证
	public int PICC_Reader_LoadKey(byte bykeyBlock, byte type, byte[] pkey) {
		// Frame layout: indexes 1 and 2 hold 0x02 0x08, indexes 3 and 4 the length 9 (command,
		// block, key type, 6 key bytes), index 5 zero, then the command at index 6, the data, and
		// the checksum at index 15. Returns 0 on success, -20 if the reader reports a positive
		// status, -1 if the reply header does not match, or -12 when the device is not open.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x09;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_LoadKey; // 指令为0x4C

		sendData[7] = bykeyBlock;// 密钥扇区号
		sendData[8] = type;// 密钥类型

		// Copies exactly six key bytes; a pkey shorter than six makes System.arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(pkey, 0, sendData, 9, 6);

		byte sendDataCheckSum = 0;

		// Covers indexes 2 to 14, from the 0x08 byte through the last key byte; index 1 is left
		// out, as in the other frames.
		for (int i = 2; i < 6 + 9; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[15] = sendDataCheckSum; // 设置校验码

		// 33 is the unused index 0 plus the 32 bytes HidD_SetFeature actually sends. Replies are
		// read the same way and land from index 1 onward.
		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		// recData[1] and recData[2] are the first two received bytes, because HidD_GetFeature
		// shifts them up by one. recData[3] is the reader's status, and any positive value counts
		// as an error.
		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;// 密码验 认错
			} else
				return 0;
		} else
			return -1;
	}

	// 身份验证
	public int PICC_Reader_Authentication(byte bBlock, byte type) {
		// The length 3 covers the command, the block and the key type. The checksum of indexes 2
		// to 8 lands at index 9. Result codes are the same as in PICC_Reader_LoadKey.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x03;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_Authentication_Pass; // 指令为0x44

		sendData[7] = bBlock;// 校验
		sendData[8] = type;// 校验

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 9; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[9] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;
			} else
				return 0;
		} else
			return -1;
	}

	// 读M1卡
	public int PICC_Reader_Read(byte bBlock, byte[] pReaderBlock) {
		// The length 2 covers the command and the block, with the checksum at index 8. On success
		// the 16 block bytes come from reply indexes 5 to 20, so pReaderBlock needs 16 slots.
		// Returns -20 on a reader error and -1 on a header mismatch.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x02;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_Read; // 指令为0x46

		sendData[7] = bBlock;

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 8; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[8] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;
			} else {
				for (int i = 0; i < 16; i++)
					pReaderBlock[i] = recData[i + 5];

			}
			return 0;
		} else
			return -1;
	}

	// 写M1卡
	public int PICC_Reader_Write(byte bBlock, byte[] pReaderBlock) {
		// Length 0x12 = 18: the command, the block number, and 16 data bytes copied from
		// pReaderBlock to indexes 8 to 23. The checksum of indexes 2 to 23 follows at index 24.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x12;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_Write; // 指令为0x47,写数据

		sendData[7] = bBlock;// 校验

		System.arraycopy(pReaderBlock, 0, sendData, 8, 16);

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 24; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[24] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;
			} else
				return 0;
		} else
			return -1;
	}

	// 插入SAM卡
	public int ICC_Reader_pre_PowerOn(byte bBlock, byte[] RecvBuf) {
		// Powers up the card in a contact or SAM slot, copies its reset reply into RecvBuf and
		// returns the reply length. Only when ppsEnabled is set, it then reads the reply's
		// interface bytes and may run a PPS exchange through ICC_Reader_Application and change
		// timing with SetCpuETU. Other results: -4 on reader error, -15 if RecvBuf is too short,
		// -1 if a PPS echo does not match, -12 when not open.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];
		byte sendDataCheckSum = 0;
		int RecvLen = 0;
		int i;

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x03;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_pre_PowerOn; // 指令为0x74

		// Slot codes 0x01, 0x11, 0x12, 0x13 and 0x14 map to selectors 0x0C to 0x10. Any other
		// value leaves index 7 at zero from Arrays.fill. SetCpuETU, ICC_Reader_PowerOff and
		// ICC_Reader_Application repeat the same mapping.
		if (bBlock == 0x01) // CPU卡 SAM卡槽号0
			sendData[7] = 0x0C; // DATA[1]1
		else if (bBlock == 0x11) // CPU卡 SAM卡槽号1
			sendData[7] = 0x0D; // DATA[1]2
		else if (bBlock == 0x12) // CPU卡 SAM卡槽号2
			sendData[7] = 0x0E; // DATA[1]3
		else if (bBlock == 0x13) // CPU卡 SAM卡槽号3
			sendData[7] = 0x0F; // DATA[1]4
		else if (bBlock == 0x14) // CPU卡 SAM卡槽号4
			sendData[7] = 0x10; // DATA[1]5
		// The second data byte is fixed; together with the command and the selector it makes up
		// the declared length 3.
		sendData[8] = 0x13; // DATA[2]
		// Same XOR rule written out: indexes 2 to 8 inclusive, stored at index 9.
		sendDataCheckSum = (byte) (sendData[2] ^ sendData[3]);
		sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[4]);
		sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[5]);
		sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[6]);
		sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[7]);
		sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[8]);
		sendData[9] = sendDataCheckSum; // 校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);
		// Only the status byte is tested here, not the 0x02 header that other commands also check.
		if (recData[3] > 0) {
			return -4;
		} else {
			// recData[4] is a signed byte, so a reply over 127 bytes gives a negative count. The
			// copy loop then runs zero times, and that negative value is what the method returns.
			RecvLen = recData[4];
			if (RecvLen > RecvBuf.length)
				return IFD_CheckSumError;
			int index = 0;
			for (i = 0; i < recData[4]; i++) {
				RecvBuf[index] = recData[5 + i];
				index++;
			}
		}

		// The reply is read as an answer-to-reset starting at recData[5]. recData[6] is T0, whose
		// bits 0x10, 0x20 and 0x40 flag TA1, TB1 and TC1, and recData[7] is TA1. T0's low nibble
		// must be nonzero and bit 0x10 set before anything else is examined.
		if (ppsEnabled == true) // 需要PPS协商的IC卡
		{
			// 判断TA1是否存在
			if ((recData[6] & 0x0F) > 0) {
				if ((recData[6] & 0x10) == 0x10) // TA1存在
				{
					// PPS协商
					byte ppssenddata[] = new byte[4]; // PPS协商数据
					byte ppsrecdata[] = new byte[20]; // PPS协商回传数据
					ppssenddata[0] = (byte) 0xFF; // PPS起始码
					ppssenddata[1] = (byte) 0x10; // PPS0
					ppssenddata[2] = recData[7]; // PPS1
					// PPS request: 0xFF, PPS0 = 0x10, PPS1 = TA1, then the XOR of the three. For
					// TA1 = 0x13 the last byte is 0xFF ^ 0x10 ^ 0x13 = 0xFC.
					ppssenddata[3] = (byte) (ppssenddata[0] ^ ppssenddata[1] ^ ppssenddata[2]); // 校验和

					// 判断TCK是否存在，T=0时一定不存在
					if ((byte) (recData[6] & 0x80) == 0x80) // TCK存在
					{
						// Runs when T0 has bit 0x80. The counter adds one for each of bits 0x40
						// and 0x20 in T0, so recData[8 + renturnnum] is the byte after the present
						// TB1 and TC1. Example: T0 = 0xD5 has 0x40 but not 0x20, so renturnnum = 1
						// and index 9 is tested.
						int renturnnum = 0;
						if ((recData[6] & 0x40) == 0x40)
							renturnnum++;
						if ((recData[6] & 0x20) == 0x20)
							renturnnum++;
						// TCK存在情况下TA3是不存在的
						if ((recData[renturnnum + 8] & 0x10) == 0x10) {
							// Reached when that byte has bit 0x10. If the next byte has bit 0x10
							// clear, PPS is skipped and SetCpuETU is sent only when TA1's high
							// nibble is 0x1 or 0x9. If that bit is set, nothing more is sent.
							if ((recData[renturnnum + 9] & 0x10) != 0x10) {
								// 判断TA1高半字节，设置卡片模式为上电后切换到TA1所指示的模式
								if ((recData[7] & 0xF0) == 0x10) {
									SetCpuETU(bBlock, (byte) 0x00, recData[7]);
								} else if ((recData[7] & 0xF0) == 0x90) {
									SetCpuETU(bBlock, (byte) 0x00, recData[7]);
								}
							}
						} else {
							// Sends the 4-byte PPS request through the slot's data path and
							// receives the echo in ppsrecdata. The echo is checked only for TA1
							// low nibbles 2, 3, 4 and 8: its first byte must be 0xFF and its
							// second byte's low nibble must equal PPS0's, which is 0. For other
							// low nibbles SetCpuETU follows without a check.
							ICC_Reader_Application(bBlock, 0x04, ppssenddata, ppsrecdata);
							if ((recData[7] & 0x0F) == 0x02)
								if ((ppsrecdata[0] != ppssenddata[0])
										|| ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
									return -1;
							if ((recData[7] & 0x0F) == 0x03)
								if ((ppsrecdata[0] != ppssenddata[0])
										|| ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
									return -1;
							if ((recData[7] & 0x0F) == 0x04)
								if ((ppsrecdata[0] != ppssenddata[0])
										|| ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
									return -1;
							if ((recData[7] & 0x0F) == 0x08)
								if ((ppsrecdata[0] != ppssenddata[0])
										|| ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
									return -1;
							// The FI argument is always 0 here, and the whole TA1 value goes out
							// as the third data byte.
							SetCpuETU(bBlock, (byte) 0x00, recData[7]);
						}
					} else // TCK不存在
					{
						// 进行 PPS通信
						ICC_Reader_Application(bBlock, 0x04, ppssenddata, ppsrecdata);

						// Same echo checks and SetCpuETU call as the branch above, used when T0
						// has bit 0x80 clear.
						if ((recData[7] & 0x0F) == 0x02)
							if ((ppsrecdata[0] != ppssenddata[0]) || ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
								return -1;
						if ((recData[7] & 0x0F) == 0x03)
							if ((ppsrecdata[0] != ppssenddata[0]) || ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
								return -1;
						if ((recData[7] & 0x0F) == 0x04)
							if ((ppsrecdata[0] != ppssenddata[0]) || ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
								return -1;
						if ((recData[7] & 0x0F) == 0x08)
							if ((ppsrecdata[0] != ppssenddata[0]) || ((ppsrecdata[1] & 0x0F) != (ppssenddata[1] & 0x0F)))
								return -1;
						SetCpuETU(bBlock, (byte) 0x00, recData[7]);
					}
				}
			}

		}
		// RecvLen is the reply length recorded before any PPS step. PPS only changes the result
		// when an echo check fails.
		return RecvLen;
	}

	// 设置波特率
	private int SetCpuETU(byte bBlock, byte FI, byte DI) {
		// Sends a 0x7A frame (length 4: command, selector, FI, DI) and returns 0 without reading a
		// reply or checking the transfer. It has no isOpen check; in this class it is called only
		// from ICC_Reader_pre_PowerOn after that check passed.
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];
		byte sendDataCheckSum = 0;

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x04;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = SetCpuETU; // 指令为0x7a

		if (bBlock == 0x01) // CPU卡 SAM卡槽号0
			sendData[7] = 0x0C; // DATA[1]1
		else if (bBlock == 0x11) // CPU卡 SAM卡槽号1
			sendData[7] = 0x0D; // DATA[1]2
		else if (bBlock == 0x12) // CPU卡 SAM卡槽号2
			sendData[7] = 0x0E; // DATA[1]3
		else if (bBlock == 0x13) // CPU卡 SAM卡槽号3
			sendData[7] = 0x0F; // DATA[1]4
		else if (bBlock == 0x14) // CPU卡 SAM卡槽号4
			sendData[7] = 0x10; // DATA[1]5

		sendData[8] = FI; // DATA[2]
		sendData[9] = DI; // DATA[3]

		for (int i = 2; i < 10; i++) {
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		}
		sendData[10] = sendDataCheckSum; // 校验码
		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文

		return 0;
	}

	// 关闭SAM卡
	public int ICC_Reader_PowerOff(int bBlock) {
		// Takes the slot as an int but maps it with the same five codes as the other slot
		// commands. Returns 0 on success, the reader's positive status byte on error, -1 on a
		// header mismatch, or -12 when not open.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x02;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_PowerOff; // 指令为0x73

		if (bBlock == 0x01) // CPU卡 SAM卡槽号0
			sendData[7] = 0x0C; // DATA[1]1
		else if (bBlock == 0x11) // CPU卡 SAM卡槽号1
			sendData[7] = 0x0D; // DATA[1]2
		else if (bBlock == 0x12) // CPU卡 SAM卡槽号2
			sendData[7] = 0x0E; // DATA[1]3
		else if (bBlock == 0x13) // CPU卡 SAM卡槽号3
			sendData[7] = 0x0F; // DATA[1]4
		else if (bBlock == 0x14) // CPU卡 SAM卡槽号4
			sendData[7] = 0x10; // DATA[1]5

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 8; i++)
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[8] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];// 下电错误
			} else
				return 0;
		} else
			return -1;
	}

	// SAM分散卡直接通讯接口
	public int ICC_Reader_Application(byte bBlock, int len, byte[] pCommand, byte[] RecvBuf) {
		// Wraps len bytes of pCommand in a 0x72 frame for the mapped slot and sends it with
		// HDRead_Write, which splits it across reports when needed. The answer is read with
		// HDRead_Reader into RecvBuf. Returns the answer length, a negative code from either
		// helper, or -4 if interrupted while waiting.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;
		// Here index 4 is the low byte and index 5 the high byte of len + 3 (command, selector,
		// type byte, data), and index 3 stays 0. For len + 3 below 256, index 5 is 0, so the bytes
		// match the fixed-length frames. Example: len = 5 puts 8 at index 4.
		sendData[4] = (byte) ((len + 3) % 256);// 数据长度低字节
		sendData[5] = (byte) ((len + 3) / 256);// 数据长度高字节
		sendData[6] = Reader_Application; // 指令为0x72

		if (bBlock == 0x01) // CPU卡 SAM卡槽号0
			sendData[7] = 0x0C; // DATA[1]1
		else if (bBlock == 0x11) // CPU卡 SAM卡槽号1
			sendData[7] = 0x0D; // DATA[1]2
		else if (bBlock == 0x12) // CPU卡 SAM卡槽号2
			sendData[7] = 0x0E; // DATA[1]3
		else if (bBlock == 0x13) // CPU卡 SAM卡槽号3
			sendData[7] = 0x0F; // DATA[1]4
		else if (bBlock == 0x14) // CPU卡 SAM卡槽号4
			sendData[7] = 0x10; // DATA[1]5

		sendData[8] = 0x00; // 底层类型

		// sendData has 255 slots and the checksum goes to index 9 + len, so len can be at most
		// 245; a larger value throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++) // 拷贝数据
			sendData[9 + i] = pCommand[i];

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 9 + len; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);

		sendData[9 + len] = sendDataCheckSum;

		// Total slots are indexes 0 to 5, the len + 3 counted bytes from index 6, and the
		// checksum, which is the length field plus 7. Example: len = 5 gives 15 slots and one
		// report; len = 30 gives 40 slots and two reports.
		int HD_write1 = HDRead_Write(sendData, (((sendData[4] & 0xFF) + (sendData[5] & 0xFF) * 256) + 7));
		if (HD_write1 < 0) {
			return HD_write1;
		}

		int[] ReadLen = new int[1];
		int HD_Read1 = 0;
		try {
			HD_Read1 = HDRead_Reader(RecvBuf, ReadLen);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Sets the interrupt flag again, because catching InterruptedException cleared it, so
			// the caller can still see the interruption.
			Thread.currentThread().interrupt();
			return IFD_ICC_NoResponse;
		}
		if (HD_Read1 < 0) {
			return HD_Read1;
		}

		return ReadLen[0];
	}

	// 分包发送：首包33字节，后续包每包31字节数据
	private int HDRead_Write(byte[] writeBuf, int writeLen) {
		// Sends writeLen frame slots. Up to 33 slots fit one report. A longer frame goes out as a
		// first report of slots 0 to 32, then reports carrying 31 frame bytes each at WBuf[2..32],
		// then a last report with the rest. Example: writeLen = 70 sends 33, then 31 (37 remain,
		// more than 31), then 6. Returns 0, or -15 as soon as a transfer returns zero or less.
		byte[] WBuf = new byte[300];
		int j = 0;
		Arrays.fill(WBuf, (byte) 0);

		if (writeLen > 33)
		{
			int len = writeLen;
			// Marks the frame as continued by overwriting writeBuf[1], which changes the caller's
			// array, so the first report starts 0x82 0x08.
			writeBuf[1] = CPUOVERFLOWTITLE1;
			for (int i = 0; i < 33; i++, j++)
				WBuf[i] = writeBuf[j];
			if (HidD_SetFeature(WBuf, 33) <= 0)
				return IFD_CheckSumError;
			len = len - 33;

			while (len > 31) {
				// Continuation reports keep 0x82 at WBuf[1] and overwrite only indexes 2 to 32;
				// WBuf[0] is never sent by HidD_SetFeature.
				WBuf[1] = CPUOVERFLOWTITLE1;
				for (int i = 0; i < 31; i++, j++)
					WBuf[i + 2] = writeBuf[j];
				if (HidD_SetFeature(WBuf, 33) <= 0)
					return IFD_CheckSumError;
				len = len - 31;
			}
			WBuf[1] = CardCommandT1;
			for (int i = 0; i < len; i++, j++)
				WBuf[i + 2] = writeBuf[j];
			if (HidD_SetFeature(WBuf, 33) <= 0)
				return IFD_CheckSumError;
		} else {
			for (int i = 0; i < writeLen; i++)
				WBuf[i] = writeBuf[i];
			if (HidD_SetFeature(WBuf, 33) <= 0)
				return IFD_CheckSumError;
		}
		return 0;
	}

	/**
	 * Collects one reply frame into ReadBuf and its length into ReadLen[0], returning 0, -20 or
	 * -15. After a 100 ms pause it reads a report and keeps polling every 200 ms while the status
	 * byte is 0x16, with no upper limit on the wait. Any other positive status gives -20.
	 */
	private int HDRead_Reader(byte[] ReadBuf, int[] ReadLen) throws InterruptedException {
		int len = 0;
		int i = 0;

		byte[] RBuf = new byte[512];
		Arrays.fill(RBuf, (byte) 0);
		Thread.sleep(100);
		HidD_GetFeature(RBuf, 17 + 16);
		while (RBuf[3] == (byte) 0x16) {
			Thread.sleep(200);
			HidD_GetFeature(RBuf, 17 + 16);
		}
		if (RBuf[3] > 0)// 错误判断
			return -20;

		// A single-report reply (0x02) has an 8-bit length at index 4. A continued reply has index
		// 4 as the low byte and index 5 as the high byte. A negative byte is raised by 256 to read
		// it unsigned, so 0xC8 gives 200.
		if (CardCommandT1 == RBuf[1]) {
			if (RBuf[4] >= 0)
				len = RBuf[4];
			else
				len = RBuf[4] + 256;
		} else {
			int len1 = 0;
			int len2 = 0;
			if (RBuf[4] >= 0)
				len1 = (int) RBuf[4];
			else {
				len1 = RBuf[4] + 256;
			}
			if (RBuf[5] >= 0)
				len2 = RBuf[5] * 256;
			else {
				len2 = (RBuf[5] + 256) * 256;
			}
			len = len1 + len2;
		}

		ReadLen[0] = len;
		int index = 0;
		// Single report: data starts at index 6. RBuf has 512 slots, so for any 8-bit length the
		// copy stays inside it, and bytes past the 33 received slots are zeros.
		if (CardCommandT1 == RBuf[1]) {
			if (len > ReadBuf.length)
				return IFD_CheckSumError;
			for (i = 0; i < len; i++) {
				ReadBuf[index] = RBuf[i + 6];
				index++;
			}
		} else if ((byte) 0x82 == RBuf[1]) {
			// Rejected with -15 unless ReadBuf holds both the first 27 bytes and the whole length.
			// Then 27 bytes come from indexes 6 to 32, 31 bytes from index 2 of each further
			// report, and the last report gives the rest. Example: len = 70 reads 27, one report
			// of 31 (43 remain) and a final 12.
			if (Math.max(len, 27) > ReadBuf.length)
				return IFD_CheckSumError;
			for (i = 0; i < 27; i++) {
				ReadBuf[index] = RBuf[i + 6];
				index++;
			}
			len = len - 27;
			while (len > 31) {
				HidD_GetFeature(RBuf, 17 + 16);
				for (i = 0; i < 31; i++) {
					ReadBuf[index] = RBuf[i + 2];
					index++;
				}
				len = len - 31;
			}
			if (HidD_GetFeature(RBuf, 17 + 16) <= 0)
				return IFD_CheckSumError;
			for (i = 0; i < len; i++) {
				ReadBuf[index] = RBuf[i + 2];
				index++;
			}
		}

		printByteArrray(ReadBuf, ReadLen[0]);

		return 0;
	}

	// 非接触寻卡
	public int PICC_Reader_SetTypeA() {
		// Selects type A with command 0x87 and data 0x41. Returns 0, the reader's positive status,
		// -1 on a header mismatch, or -12.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x02;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_SetType; // 指令为0x87
		sendData[7] = Reader_SetTypeA; // A卡

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 8; i++)
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[8] = sendDataCheckSum;

		HidD_SetFeature(sendData, 16 + 17);
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];// SET TYPE 错误
			} else
				return 0;
		} else
			return -1;
	}

	// 非接触寻卡
	public int PICC_Reader_Request() {
		// Command 0x41 with no data, so the length is 1. Codes are the same as
		// PICC_Reader_SetTypeA except that a header mismatch returns -100.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_Request; // 指令为0x41

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 7; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[7] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];//寻卡操作失败
			} else
				return 0;
		} else
			return -100;
	}

	// 非接触防冲突
	public int PICC_Reader_anticoll(byte[] UID) {
		// Command 0x42. On success UID[0] receives the reply length and UID[1..length] the bytes
		// from index 5. UID must therefore be at least one longer than the reply, so a 4-byte UID
		// needs 5 slots; otherwise -15 is returned.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_anticoll; // 指令为0x42

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 7; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[7] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];// 防冲突 err
			} else {
				int RecvLen = recData[4]; // 记录接收长度
				if (RecvLen >= UID.length)
					return IFD_CheckSumError;
				UID[0] = recData[4];
				int i = 0;
				for (int j = 0; j < RecvLen; i++, j++) {
					UID[i + 1] = recData[i + 5];
				}
				return 0;
			}
		} else
			return -100;
	}

	// 非接触选卡
	public int PICC_Reader_Select(byte mode) {
		// mode picks the command byte: 0x41 sends 0x43 and records card type 1, and any other
		// value sends 0x8A and records 2. _cardtype is set before the reply is known.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		if (mode == Reader_Request) // 指令为0x43
		{
			sendData[6] = 0x43;
			_cardtype = 1;// A卡
		} else {
			sendData[6] = (byte) 0x8A;
			_cardtype = 2;// B卡
		}

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 7; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[7] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];// 选卡错误
			} else
				return 0;
		} else
			return -100;
	}

	// A卡上电
	public int PICC_Reader_PowerOnTypeA(byte[] RecvBuf) {
		// Command 0x85. Copies the reply bytes from index 5 into RecvBuf and returns their count,
		// which may be 0. Otherwise returns -15 if RecvBuf is shorter, -20 on a reader error, or
		// -1 on a header mismatch.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = PowerOnTypeA; // 指令为0x85

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 7; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);
		sendData[7] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;// A上电错误
			} else {
				int RecvLen = recData[4]; // 记录接收长度
				if (RecvLen > RecvBuf.length)
					return IFD_CheckSumError;
				int index = 0;
				for (int i = 0; i < RecvLen; i++) {
					RecvBuf[index] = recData[i + 5];
					index++;
				}
				return RecvLen;
			}
		} else
			return -1;
	}

	// 非接触B型寻卡
	public int PICC_Reader_SetTypeB() {
		// Same frame as PICC_Reader_SetTypeA, but the data byte 0x42 selects type B.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x02;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0

		sendData[6] = Reader_SetType;// 0x87
		sendData[7] = Reader_SetTypeB; // B卡

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 8; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);

		sendData[8] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return recData[3];// SETTYPE错误
			} else
				return 0;
		} else
			return -1;
	}

	// B卡上电
	public int PICC_Reader_PowerOnTypeB(byte[] RecvBuf) {
		// Command 0x88; reply handling and result codes match PICC_Reader_PowerOnTypeA.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int RecvLen = 0;
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = PowerOnTypeB; // 指令为0x88
		byte sendDataCheckSum = 0;

		for (int i = 2; i < 7; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
			sendDataCheckSum = (byte) (sendDataCheckSum ^ sendData[i]);

		sendData[7] = sendDataCheckSum; // 设置校验码

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);
		int index = 0;
		if (recData[1] == CardCommandT1 && recData[2] == 0x02) {
			if (recData[3] > 0) {
				return -20;// B上电错误
			} else {
				RecvLen = recData[4]; // 记录接收长度
				if (RecvLen > RecvBuf.length)
					return IFD_CheckSumError;
				index = 0;
				for (int i = 0; i < RecvLen; i++) {
					RecvBuf[index] = recData[i + 5];
					index++;
				}
				return RecvLen;
			}
		} else
			return -1;
	}

	// 身份证
	public int PICC_Reader_ReadIDMsg(byte[] Photo, byte[] Title, byte[] Sex, byte[] Nation, byte[] Born,
			byte[] Address, byte[] IdentityNumber, byte[] Issuer, byte[] ValidBeigin, byte[] ValidEnd, byte[] NewAddress, String PublicKey)
			throws UnsupportedEncodingException, InterruptedException {
		// Runs request (0xB0), select (0xB1) and read (0xB4), then cuts fixed fields out of the
		// read buffer. Card text is UTF-16LE: name, address and issuer are copied raw behind an FF
		// FE marker. Sex, nation, birth date, number and validity are rebuilt as strings and
		// encoded with Java's "Unicode" charset, which writes an FE FF marker and big-endian
		// characters. Returns 0 even when the photo is not filled.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] RBuf = new byte[1300];
		if (PICC_Reader_ID_Request() != 0) {

			byte[] temp = "无卡".getBytes("Unicode");
			return IFD_ICC_NoExist;
		}
		if (PICC_Reader_ID_Select() != 0) {
			byte[] temp1 = "选卡失败".getBytes("Unicode");
			return IFD_ICC_NoResponse;
		}
		// Returns the frame length as a long, or -20 on a reader error; the check below compares
		// it as an int.
		long low_len = PICC_Reader_ID_Read(RBuf);

		// 特征码
		byte[] IdentityMark = new byte[32];
		// Name field: 30 bytes from offset 0 behind FF FE, 32 bytes in all, so Title needs at
		// least 32 slots.
		IdentityMark[0] = (byte) 0xFF;
		IdentityMark[1] = (byte) 0xFE;
		System.arraycopy(RBuf, 0, IdentityMark, 2, 30);
		if ((int) low_len < 0) {
			return IFD_ICC_NoResponse;
		} else {
			System.arraycopy(IdentityMark, 0, Title, 0, IdentityMark.length);

			System.out.println(RBuf[0] + " ");
			System.out.println(RBuf[1] + " ");
			System.out.println(RBuf[2] + " ");
			System.out.println(RBuf[3] + " ");

			System.out.println(RBuf[28] + " ");
			System.out.println(RBuf[29] + " ");


			// 性别
			byte[] SexAsc = new byte[2];
			// Sex is the low byte of the character at offset 30: '1' and '2' select the two fixed
			// strings and anything else the third. Each encodes to 2 marker bytes plus 2 per
			// character, so Sex needs 4 or 6 slots.
			System.arraycopy(RBuf, 30, SexAsc, 0, 2);
			byte[] str_SexAsc = null;
			if (SexAsc[0] == '1') {
				str_SexAsc = "男".getBytes("Unicode");
			} else if (SexAsc[0] == '2') {
				str_SexAsc = "女".getBytes("Unicode");
			} else {
				str_SexAsc = "其他".getBytes("Unicode");
			}
			System.arraycopy(str_SexAsc, 0, Sex, 0, str_SexAsc.length);

			// 民族
			byte[] NationAsc = new byte[4];
			byte[] bytTemp = new byte[2];
			// Nation: two UTF-16LE digits at offset 32. Taking every second byte keeps the ASCII
			// low bytes, so 30 00 31 00 becomes "01" and n = 1. Non-digit input throws
			// NumberFormatException, and a code outside 1 to 56 leaves nationCode empty.
			System.arraycopy(RBuf, 32, NationAsc, 0, NationAsc.length);
			for (int i = 0; i < bytTemp.length; i++) {
				bytTemp[i] = NationAsc[i * 2];
			}
			String cnTemp = new String(bytTemp);
			int n = Integer.parseInt(cnTemp);
			String nationCode = "";
			switch (n) {
			case 1:
				nationCode = "汉";
				break;
			case 2:
				nationCode = "蒙古";
				break;
			case 3:
				nationCode = "回";
				break;
			case 4:
				nationCode = "藏";
				break;
			case 5:
				nationCode = "维吾尔";
				break;
			case 6:
				nationCode = "苗";
				break;
			case 7:
				nationCode = "彝";
				break;
			case 8:
				nationCode = "壮";
				break;
			case 9:
				nationCode = "布依";
				break;
			case 10:
				nationCode = "朝鲜";
				break;
			case 11:
				nationCode = "满";
				break;
			case 12:
				nationCode = "侗";
				break;
			case 13:
				nationCode = "瑶";
				break;
			case 14:
				nationCode = "白";
				break;
			case 15:
				nationCode = "土家";
				break;
			case 16:
				nationCode = "哈尼";
				break;
			case 17:
				nationCode = "哈萨克";
				break;
			case 18:
				nationCode = "傣";
				break;
			case 19:
				nationCode = "黎";
				break;
			case 20:
				nationCode = "傈僳";
				break;
			case 21:
				nationCode = "佤";
				break;
			case 22:
				nationCode = "畲";
				break;
			case 23:
				nationCode = "高山";
				break;
			case 24:
				nationCode = "拉祜";
				break;
			case 25:
				nationCode = "水";
				break;
			case 26:
				nationCode = "东乡";
				break;
			case 27:
				nationCode = "纳西";
				break;
			case 28:
				nationCode = "景颇";
				break;
			case 29:
				nationCode = "柯尔克孜";
				break;
			case 30:
				nationCode = "土";
				break;
			case 31:
				nationCode = "达斡尔";
				break;
			case 32:
				nationCode = "仫佬";
				break;
			case 33:
				nationCode = "羌";
				break;
			case 34:
				nationCode = "布朗";
				break;
			case 35:
				nationCode = "撒拉";
				break;
			case 36:
				nationCode = "毛南";
				break;
			case 37:
				nationCode = "仡佬";
				break;
			case 38:
				nationCode = "锡伯";
				break;
			case 39:
				nationCode = "阿昌";
				break;
			case 40:
				nationCode = "普米";
				break;
			case 41:
				nationCode = "塔吉克";
				break;
			case 42:
				nationCode = "怒";
				break;
			case 43:
				nationCode = "乌孜别克";
				break;
			case 44:
				nationCode = "俄罗斯";
				break;
			case 45:
				nationCode = "鄂温克";
				break;
			case 46:
				nationCode = "德昂";
				break;
			case 47:
				nationCode = "保安";
				break;
			case 48:
				nationCode = "裕固";
				break;
			case 49:
				nationCode = "京";
				break;
			case 50:
				nationCode = "塔塔尔";
				break;
			case 51:
				nationCode = "独龙";
				break;
			case 52:
				nationCode = "鄂伦春";
				break;
			case 53:
				nationCode = "赫哲";
				break;
			case 54:
				nationCode = "门巴";
				break;
			case 55:
				nationCode = "珞巴";
				break;
			case 56:
				nationCode = "基诺";
				break;
			}
			byte[] str_Nation = nationCode.getBytes("Unicode");
			System.arraycopy(str_Nation, 0, Nation, 0, str_Nation.length);
			// 生日
			byte[] bytBirth = new byte[16];
			byte[] bytDate = new byte[8];
			// Birth date: 16 bytes at offset 36 reduced to 8 ASCII characters, then encoded to 18
			// bytes for Born.
			System.arraycopy(RBuf, 36, bytBirth, 0, bytBirth.length);
			for (int i = 0; i < bytDate.length; i++) {
				bytDate[i] = bytBirth[i * 2];
			}
			String cnDate = new String(bytDate);
			byte[] str_Born = cnDate.getBytes("Unicode");
			System.arraycopy(str_Born, 0, Born, 0, str_Born.length);

			// 住址
			byte[] bytAddress = new byte[72];
			bytAddress[0] = (byte) 0xFF;
			bytAddress[1] = (byte) 0xFE;
			// Address: 70 bytes from offset 52 behind FF FE, so 72 bytes go to Address.
			System.arraycopy(RBuf, 52, bytAddress, 2, bytAddress.length - 2);
			System.arraycopy(bytAddress, 0, Address, 0, bytAddress.length);
			// 身份证号
			byte[] bytIDNumber = new byte[18 * 2];
			byte[] bytNumber = new byte[18];
			// Number: 36 bytes at offset 122 reduced to 18 characters, so IdentityNumber receives
			// 2 + 36 = 38 bytes.
			System.arraycopy(RBuf, 122, bytIDNumber, 0, bytIDNumber.length);
			for (int i = 0; i < bytNumber.length; i++) {
				bytNumber[i] = bytIDNumber[i * 2];
			}
			String cnNumber = new String(bytNumber);
			byte[] str_IdentityNumber = cnNumber.getBytes("Unicode");
			System.arraycopy(str_IdentityNumber, 0, IdentityNumber, 0,
					str_IdentityNumber.length);
			// 发证机关
			byte[] pchIssuer = new byte[32];
			pchIssuer[0] = (byte) 0xFF;
			pchIssuer[1] = (byte) 0xFE;
			// Issuer: 30 bytes at offset 158 behind FF FE, 32 bytes in all.
			System.arraycopy(RBuf, 158, pchIssuer, 2, pchIssuer.length - 2);
			System.arraycopy(pchIssuer, 0, Issuer, 0, pchIssuer.length);
			// 有效期
			// 开始

			byte[] bytValidBeigin = new byte[16];
			byte[] bytValidBegins = new byte[8];
			// Validity start at offset 188 and end at offset 204, 16 bytes each, are handled like
			// the birth date and give 18 bytes each.
			System.arraycopy(RBuf, 188, bytValidBeigin, 0,
					bytValidBeigin.length);
			for (int i = 0; i < bytValidBegins.length; i++) {
				bytValidBegins[i] = bytValidBeigin[i * 2];
			}
			String cnValidBegins = new String(bytValidBegins);
			byte[] str_ValidBegins = cnValidBegins.getBytes("Unicode");
			System.arraycopy(str_ValidBegins, 0, ValidBeigin, 0,
					str_ValidBegins.length);

			// 结束
			byte[] bytValidEnd = new byte[16];
			byte[] bytValidEnds = new byte[8];
			System.arraycopy(RBuf, 204, bytValidEnd, 0, bytValidEnd.length);
			for (int i = 0; i < bytValidEnds.length; i++) {
				bytValidEnds[i] = bytValidEnd[i * 2];
			}
			String cnValidEnds = new String(bytValidEnds);
			byte[] str_ValidEnds = cnValidEnds.getBytes("Unicode");
			System.arraycopy(str_ValidEnds, 0, ValidEnd, 0,
					str_ValidEnds.length);

			// 照片解码
			byte[] bytPhotoByte = new byte[1025];
			Arrays.fill(bytPhotoByte, (byte) 0);
			// Photo data: 1024 bytes from offset 256 go into a 1025-byte zero-filled array, which
			// is passed to the native HdosIdUnpack with PublicKey as the second argument.
			System.arraycopy(RBuf, 256, bytPhotoByte, 0, 1024);

			byte[] Picture = HdosIdUnpack(bytPhotoByte, PublicKey);

			// 第一步：0~19277与38555~19278 对换
			// -----------------------------------------begin

			if (Picture != null && Picture.length >= 38556 && Photo.length >= 38556) {
				// Runs only when both the unpacked data and Photo hold 38556 bytes, which is 126
				// rows of 102 three-byte pixels. This first pass reverses all 38556 bytes by
				// swapping i with 38555 - i for 19278 pairs.
				for (int i = 0; i < 19278; i++) {
					byte temp = Picture[i];
					Picture[i] = Picture[38555 - i];
					Picture[38555 - i] = temp;
				}

				// 第二步：102*3一换
				// -----------------------------------------begin
				byte temp;
				// Reverses each 306-byte row by swapping x with 305 - x for x < 153. With the full
				// reversal, the 126 rows end in opposite order while each row's bytes keep their
				// original order. Example: byte 0 of row 0 finishes at index 125 * 306 = 38250.
				for (int get_ypmove = 0; get_ypmove < 126; get_ypmove++) {
					for (int get_xmove = 0; get_xmove < 153; get_xmove++) // 51*3
					{
						temp = Picture[get_xmove + 102 * 3 * get_ypmove];
						Picture[get_xmove + 102 * 3 * get_ypmove] = Picture[153 * 2 - 1 - get_xmove + 102 * 3 * get_ypmove];
						Picture[153 * 2 - 1 - get_xmove + 102 * 3 * get_ypmove] = temp;
					}
				}
				// ------------------------------------------end

				System.arraycopy(Picture, 0, Photo, 0, 38556);
			}

		}
		return IFD_OK;
	}

	// 身份证请求
	private int PICC_Reader_ID_Request() {
		// Sends 0xB0 with no data, and any positive status returns -2. There is no isOpen check;
		// it is called only from PICC_Reader_ReadIDMsg after that method's check.
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = (byte) 0xB0; // 指令为0xB0

		// checksum
		sendData[7] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]
				^ sendData[5] ^ sendData[6]);

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[3] > 0) {
			return IFD_ICC_NoExist;
		} else {
			return IFD_OK;
		}
	}

	// 身份证读
	private long PICC_Reader_ID_Read(byte[] RecBuf) throws InterruptedException {
		// Sends 0xB4, waits one second, reads the first report, then collects continuation reports
		// of 31 bytes. Returns the length as a long, or -20 on a reader error or if a continued
		// reply is longer than RecBuf.
		byte[] sendData = new byte[255];
		byte[] recData = new byte[2048];

		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = ID_READ; // 指令为0xB4

		// checksum
		sendData[7] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]
				^ sendData[5] ^ sendData[6]);

		HidD_SetFeature(sendData, 33);// 发送控制传输报文
		Thread.sleep(1000);
		HidD_GetFeature(recData, 16 + 17);

		int i = 0;
		long tatalLen = 0;

		if (recData[3] > 0) {
			return -20;
		} else {
			// recData[4] is signed. For a continued reply, index 5 supplies the high byte shifted
			// left by 8.
			tatalLen = recData[4];
			if (CardCommandT1 == recData[1]) {
				int index = 0;
				for (i = 0; i < tatalLen; i++) {
					RecBuf[index] = recData[i + 6];
					index++;
				}
			} else if ((byte) 0x82 == recData[1]) {
				tatalLen = tatalLen + (recData[5] << 8);
				if (tatalLen > RecBuf.length)
					return -20;
				int index = 0;
				long len = 0;
				for (i = 0; i < 27; i++) {
					RecBuf[index] = recData[i + 6];
					index++;
				}
				long remainLen = tatalLen - 27;
				int numPackNum = 0;
				if (remainLen == 0) {
					numPackNum = 0;
				} else {
					// Counts further reports, rounded up. Example: a total of 100 leaves 73 after
					// the first 27, giving (72 / 31) + 1 = 3 reports of 31, 31 and 11 bytes.
					numPackNum = (int) ((remainLen - 1) / 31 + 1);
				}
				while (numPackNum >= 1) {
					if (numPackNum != 1) {
						HidD_GetFeature(recData, 16 + 17);
						for (i = 0; i < 31; i++) {
							RecBuf[index] = recData[i + 2];
							index++;
							len++;
						}
						numPackNum--;
					} else {
						len = remainLen - len;
						HidD_GetFeature(recData, 16 + 17);
						for (i = 0; i < len; i++) {
							RecBuf[index] = recData[i + 2];
							index++;
						}
						numPackNum--;
					}
				}
				return tatalLen;
			} else {
				return tatalLen;
			}
			return tatalLen;
		}
	}

	/**
	 * Command 0xB1. A positive status returns -2, which PICC_Reader_ReadIDMsg turns into -4.
	 */
	private int PICC_Reader_ID_Select() {
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x01;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = (byte) 0xB1; // 指令为0xB1

		// checksum
		sendData[7] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]
				^ sendData[5] ^ sendData[6]);

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[3] > 0) {
			return IFD_ICC_NoExist;
		} else {
			return IFD_OK;
		}
	}

	// 磁卡

	// 读磁卡某道信息
	public int Rcard(int num, int track, int[] ReadLen, byte[] pOutBuf) throws InterruptedException {
		// Starts a track read with Rcard1. Any nonzero result, including -4 for a bad track
		// number, starts polling ICC_PassCheck1 every 200 ms for num seconds: num = 5 gives 5000
		// ms, up to 25 polls. A poll returning 0 gives 0 and one returning -1 gives -1. When time
		// runs out, ICC_GetTimeOut(0x02) is sent and -2 is returned; num of 0 or less skips the
		// polls and returns Rcard1's code.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		int type = Rcard1(num, track, ReadLen, pOutBuf);

		if (type != 0) {
			int n = num * 1000;

			while (n > 0) {

				Thread.sleep(200);
				type = ICC_PassCheck1(ReadLen, pOutBuf);
				if (type == 0) {
					return IFD_OK;
				} else if (type == -1) {
					return IFD_ICC_TypeError;//卡类型错误
				} else if (type == -2) { // Buffer里无数据可以读取
					n = n - 200;
				}
			}
			ICC_GetTimeOut((byte) 0x02);
			return type;
		}

		return IFD_OK;
	}

	// 读磁卡信息,pReadLen=0 时请不要读
	int Rcard1(int num, int track, int[] ReadLen, byte[] pOutBuf) throws InterruptedException {
		// Sends command 0x30 with the track (1 to 3, else -4 without sending) and num as data
		// bytes. Status 22 (0x16, the busy value HDRead_Reader polls on) returns -4, and any other
		// positive status returns -1. On status 0 the track data is copied to pOutBuf and its
		// length stored in ReadLen[0].
		int bcd = track;
		if (bcd < 1 || bcd > 3)
			return -4;

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x03;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = Reader_Mag; // 指令为0x30
		sendData[7] = (byte) bcd;
		sendData[8] = (byte) num;

		byte sendDataCheckSum = 0;

		for (int i = 2; i < 9; i++)
			sendDataCheckSum ^= sendData[i];

		sendData[9] = sendDataCheckSum;

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		int recLen = 0;
		int i = 0;

		if (recData[3] > 0) {
			if (recData[3] == 22) {
				return IFD_ICC_NoResponse;// 读卡超时
			} else
				return IFD_ICC_TypeError;// 读卡错误码
		} else {
			recLen = recData[4];
			ReadLen[0] = recLen;

			int index = 0;

			if (CardCommandT1 == recData[1]) {
				if (recLen > pOutBuf.length)
					return IFD_CheckSumError;
				for (i = 0; i < recLen; i++) {
					pOutBuf[index] = recData[i + 6];
					System.out.println("--------0--------");
					System.out.println("getdata[" + index + "]"
							+ Integer.toHexString(pOutBuf[index] & 0xff));
					index++;
				}
			} else if ((byte) 0x82 == recData[1]) {
				// Continued reply: the high byte comes from index 5, then 27 bytes from the first
				// report, then recLen / 31 + 1 more reports including the last. Example: 70 bytes
				// leave 43, giving reports of 31 and 12. Exactly 31 remaining also gives two
				// reports, the second copying 0 bytes.
				recLen += recData[5] << 8;
				ReadLen[0] = recLen;
				if (Math.max(recLen, 27) > pOutBuf.length)
					return IFD_CheckSumError;
				// Start receive buffer
				for (i = 0; i < 27; i++) {
					pOutBuf[index] = recData[i + 6];
					System.out.println("--------1--------");
					System.out.println("getdata[" + index + "]"
							+ Integer.toHexString(pOutBuf[index] & 0xff));
					index++;
				}
				recLen = recLen - 27;
				int numPackNum = recLen / 31 + 1;
				int len = 0;
				while (numPackNum >= 1)
				{
					if (numPackNum != 1) {
						HidD_GetFeature(recData, 16 + 17);
						for (i = 0; i < 31; i++) {
							pOutBuf[index] = recData[i + 2];
							System.out.println("--------2--------");
							System.out.println("getdata[" + index + "]"
									+ Integer.toHexString(pOutBuf[index] & 0xff));
							index++;
							len++;
						}
						numPackNum--;
					} else {
						len = recLen - len;
						HidD_GetFeature(recData, 16 + 17);
						for (i = 0; i < len; i++) {
							pOutBuf[index] = recData[i + 2];
							System.out.println("--------3--------");
							System.out.println("getdata[" + index + "]"
									+ Integer.toHexString(pOutBuf[index] & 0xff));
							index++;
						}
						numPackNum--;

					}
				}
			}
			return IFD_OK;
		}
	}

	// 判断是否操作完成
	private int ICC_PassCheck1(int[] Len, byte[] outBuf) {
		// One poll of a pending reader operation. Returns -1 if the transfer fails or the status
		// is 1. Returns -2 if the status is another nonzero value (Len[0] set to 0) or the header
		// is neither 0x02 nor 0x82. Returns 0 after copying the data to outBuf, with Len[0] read
		// as an unsigned 16-bit value from indexes 4 and 5.
		int recLen = 0;
		int i = 0;
		byte[] recData = new byte[255];
		recData[0] = 0;

		if (HidD_GetFeature(recData, 16 + 17) <= 0) {
			return -1;
		}

		if (recData[3] == 1)// 卡类型错误
		{
			return -1;
		} else if (recData[3] == 0)//操作完成
		{
			if (recData[1] == CardCommandT1 || recData[1] == (byte) 0x82) {
				Len[0] = (recData[4] & 0xFF) + (recData[5] & 0xFF) * 256;
			} else {
				return -2;
			}
		} else
			// Buffer里无数据可以读取
		{
			Len[0] = 0;
			return -2;
		}

		recLen = Len[0];

		int index = 0;

		if (CardCommandT1 == recData[1]) {
			if (Len[0] > outBuf.length || Len[0] + 6 > recData.length)
				return -1;
			for (i = 0; i < Len[0]; i++) {
				outBuf[index] = recData[i + 6];
				System.out.println("--------9--------");
				System.out.println("getdata[" + index + "]"
						+ Integer.toHexString(outBuf[index] & 0xff));
				index++;
			}
		} else if ((byte) 0x82 == recData[1]) {
			// For a continued reply, the bound check and the final copy both allow one byte past
			// Len[0]; the last report contributes len + 1 bytes.
			if (Math.max(Len[0] + 1, 27) > outBuf.length)
				return -1;
			for (i = 0; i < 27; i++) {
				outBuf[index] = recData[i + 6];
				System.out.println("--------8--------");
				System.out.println("getdata[" + index + "]"
						+ Integer.toHexString(outBuf[index] & 0xff));
				index++;
			}
			recLen = recLen - 27;
			int numPackNum = recLen / 31 + 1;
			int len = 0;
			while (numPackNum >= 1) {
				if (numPackNum != 1) {
					HidD_GetFeature(recData, 16 + 17);
					for (i = 0; i < 31; i++) {
						outBuf[index] = recData[i + 2];
						System.out.println("--------6--------");
						System.out.println("getdata[" + index + "]"
								+ Integer.toHexString(outBuf[index] & 0xff));
						index++;
						len++;
					}
					numPackNum--;
				} else {
					len = recLen - len;
					HidD_GetFeature(recData, 16 + 17);
					for (i = 0; i < len + 1; i++) {
						outBuf[index] = recData[i + 2];
						System.out.println("--------7--------");
						System.out.println("getdata[" + index + "]"
								+ Integer.toHexString(outBuf[index] & 0xff));
						index++;
					}
					numPackNum--;
				}
			}
		}
		return 0;
	}

	// 获取超时时间
	public int ICC_GetTimeOut(byte bcd) {
		// Sends 0xB3 with bcd as its data byte and returns -2 on a positive status, otherwise 0.
		// It has no isOpen check of its own; Rcard calls it with 0x02 once its polling time is
		// used up.
		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];
		byte sendDataCheckSum = 0;

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;// 数据长度高字节
		sendData[4] = 0x02;// 数据长度低字节
		sendData[5] = 0x00; // 保留字节，值为0
		sendData[6] = GetTimeOut; // 指令为0xB3
		sendData[7] = bcd;

		// checksum
		for (int i = 2; i < 8; i++)
			sendDataCheckSum ^= sendData[i];

		sendData[8] = sendDataCheckSum;

		HidD_SetFeature(sendData, 16 + 17);// 发送控制传输报文
		HidD_GetFeature(recData, 16 + 17);

		if (recData[3] > 0) {
			return IFD_ICC_NoExist;// 读超时错误
		} else
			return IFD_OK;
	}

	// CPU APDU
	public int PICC_Reader_Application(int len, byte[] pCommand, byte[] RecvBuf)throws InterruptedException {
		// Sends an APDU to the selected contactless card with command 0x86 and returns the answer
		// length minus 2. When flagLong is set, pCommand is not read: the two saved bytes go to
		// indexes 8 and 9, so len must be 1 to declare length 4 (command, index 7, two bytes).
		// HDRead_PICCReader sets this up when it makes that call.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] sendData = new byte[255];
		byte[] recData = new byte[255];

		Arrays.fill(sendData, (byte) 0);
		recData[0] = 0;
		sendData[1] = CardCommandT1;
		sendData[2] = CardCommandT3;
		sendData[3] = 0x00;
		sendData[4] = (byte) ((len + 3) % 256);// 数据长度低字节
		sendData[5] = (byte) ((len + 3) / 256);// 数据长度高字节
		sendData[6] = Reader_Application1;// 指令为0x86

		_FLAG ^= 0x01;
		if (_FLAG == 1)
			sendData[7] = 0x00;
		else if (_FLAG == 0)
			sendData[7] = 0x00;

		if (flagLong == 1) {
			sendData[8] = longtimedata[0];
			sendData[9] = longtimedata[1];
			byte sendDataCheckSum1 = 0;
			for (int i = 2; i < 10; i++)
				sendDataCheckSum1 ^= sendData[i];
			sendData[10] = sendDataCheckSum1;
			flagLong = 0;
		} else {
			sendData[8] = 0x00; // 底层类型

			for (int i = 0; i < len; i++) // 拷贝数据
				sendData[9 + i] = pCommand[i];

			byte sendDataCheckSum = 0;

			// Covers indexes 2 to 8 + len. As in ICC_Reader_Application, the 255-slot buffer
			// limits len to 245.
			for (int i = 2; i < 9 + len; i++) // 校验码计算范围为数据长度之后（含数据长度）到数据之前（不含数据长度）
				sendDataCheckSum ^= sendData[i];

			sendData[9 + len] = sendDataCheckSum;
		}
		int HD_write1 = HDRead_Write(
				sendData,
				(((sendData[4] & 0xFF) + (sendData[5] & 0xFF) * 256) + 7)
		);

		if (HD_write1 < 0)
			return HD_write1;

		int[] ReadLen = new int[1];
		int HD_Read1 = HDRead_PICCReader(RecvBuf, ReadLen);

		if (HD_Read1 < 0)
			return HD_Read1;

		// ReadLen[0] counts the whole answer. The 2 subtracted bytes are its last two, which are
		// still copied into RecvBuf, so a 10-byte answer returns 8.
		return (ReadLen[0] - 2);
	}

	/**
	 * Works like HDRead_Reader, except card data starts at index 8 and the first continued report
	 * carries 25 bytes. Returns -15 if the first transfer brings no data. Polls every 200 ms while
	 * the status is 0x16, and returns -20 on any other positive status.
	 */
	int HDRead_PICCReader(byte[] ReadBuf, int[] ReadLen) throws InterruptedException {
		int len = 0;
		int i = 0;

		byte[] RBuf = new byte[300];
		Arrays.fill(RBuf, (byte) 0);

		int mod = 0;
		mod = HidD_GetFeature(RBuf, 33);// 17 + 16

		if (mod <= 0)
			return IFD_CheckSumError;

		while (RBuf[3] == (byte) 0x16) {
			Thread.sleep(200);

			HidD_GetFeature(RBuf, 33);
		}

		printByteArrray(RBuf, mod);

		if (RBuf[3] > 0)// 错误判断
			return -20;
		// A byte 7 with high nibble 0xF (for example 0xF2) is not copied as data. Its two bytes
		// are saved, flagLong is raised, and PICC_Reader_Application is called again with len 1,
		// which sends them back and reads the next answer into ReadBuf. ReadLen[0] = nestedLen + 2
		// undoes the outer call's subtraction, so the outer result equals the nested one; each
		// such reply adds one level of recursion.
		if (((RBuf[7] & 0xFF) >> 4) == 0x0F) {
			flagLong = 1;
			longtimedata[0] = RBuf[7];
			longtimedata[1] = RBuf[8];
			int nestedLen = PICC_Reader_Application(1, null, ReadBuf);
			if (nestedLen < 0)
				return nestedLen;
			ReadLen[0] = nestedLen + 2;
			return IFD_OK;
		}

		int len1 = 0;
		int len2 = 0;

		if (RBuf[4] >= 0)
			len1 = (int) RBuf[4];
		else {
			len1 = RBuf[4] + 256;
		}
		if (RBuf[5] >= 0)
			len2 = RBuf[5] * 256;
		else {
			len2 = (((int)RBuf[5]) + 256) * 256;
		}
		len = len1 + len2;

		ReadLen[0] = len;
		int index = 0;
		// Single report: bytes start at index 8. Returns -15 unless both ReadBuf and the 300-slot
		// RBuf can hold len bytes from there.
		if (CardCommandT1 == RBuf[1]) {
			if (len > ReadBuf.length || len + 8 > RBuf.length)
				return IFD_CheckSumError;
			for (i = 0; i < len; i++) {
				ReadBuf[index] = RBuf[i + 8];
				index++;
			}
		} else if ((byte) 0x82 == RBuf[1]) {
			// Continued reply: 25 bytes from indexes 8 to 32, then 31 bytes per report, with the
			// last report holding the rest; each transfer must return more than 0. Example: len =
			// 60 reads 25, then one report of 31 (35 remain), then a final 4.
			if (Math.max(len, 25) > ReadBuf.length)
				return IFD_CheckSumError;
			for (i = 0; i < 25; i++) {
				ReadBuf[index] = RBuf[i + 8];
				index++;
			}
			len = len - 25;
			while (len > 31)
			{
				int HD_GetFea1 = HidD_GetFeature(RBuf, (17 + 16));

				if (HD_GetFea1 <= 0)
					return IFD_CheckSumError;
				for (i = 0; i < 31; i++) {
					ReadBuf[index] = RBuf[i + 2];
					index++;
				}
				len = len - 31;
			}
			int HD_GetFea2 = HidD_GetFeature(RBuf, 17 + 16);
			if (HD_GetFea2 <= 0)
				return IFD_CheckSumError;
			for (i = 0; i < len; i++) {
				ReadBuf[index] = RBuf[i + 2];
				index++;
			}
		}
		return IFD_OK;
	}

	/**
	 * Sends sendData[1..length-1] as one HID SET_REPORT (0x21, 0x09, value 0x20) and returns
	 * controlTransfer's result, a byte count or a negative value on failure. Index 0 is skipped,
	 * so length 33 sends 32 bytes, and the 256-byte copy buffer limits length to 257. With no
	 * connection, myDeviceConnection is null and the call throws NullPointerException.
	 */
	public int HidD_SetFeature(byte[] sendData, int length) {
		byte[] b = new byte[256];
		int i;

		Arrays.fill(b, (byte) 0);
		for (i = 0; i < length - 1; i++) {
			b[i] = sendData[i + 1];
		}
		return myDeviceConnection.controlTransfer(0x21, 0x09, 0x20, 0, b, length - 1, 0);
	}

	/**
	 * Reads usblenth - 1 bytes with HID GET_REPORT (0xA1, 0x01) and stores them from RBuf[1] on,
	 * with RBuf[0] set to 0. This lines replies up with the send layout, so the first received
	 * byte is at index 1. Returns controlTransfer's result; the copy is done even after a failed
	 * transfer, which leaves zeros.
	 */
	public int HidD_GetFeature(byte[] RBuf, int usblenth) {
		byte[] RecvBuffer = new byte[256];
		int i;

		Arrays.fill(RecvBuffer, (byte) 0);
		int temp = myDeviceConnection.controlTransfer(0xA1, 0x01, 0x20, 0, RecvBuffer,
				usblenth - 1, 0);
		RBuf[0] = 0x00;
		for (i = 0; i < usblenth - 1; i++) {
			RBuf[i + 1] = RecvBuffer[i];
		}
		return temp;
	}

	public void printByteArrray(byte[] byteArrray, int len) {
	}

	/**
	 * Logs the first len entries as two-digit hex separated by spaces. Each Short is unboxed, so a
	 * null entry throws NullPointerException.
	 */
	public void printShortArrray(Short[] byteArrray, int len) {
		int i;
		String name = new String();

		for (i = 0; i < len; i++) {
			name += String.format("%02x ", byteArrray[i] & 0xFF);
		}

		Log.i(TAG, name);
	}

	// byte数组按每3字节(RGB)转成int[]颜色

	public int[] convertByteToColor(byte[] data) {
		// Packs each RGB triple into an opaque ARGB int, so 0x12 0x34 0x56 gives 0xFF123456; empty
		// input returns null. When the size is not a multiple of 3, one extra entry is set to
		// opaque black 0xFF000000 and the leftover 1 or 2 bytes are not read. Example: 7 bytes
		// give 3 entries, the last one black.
		int size = data.length;
		if (size == 0) {
			return null;
		}

		boolean hasAlpha = false;

		// 判断size是否为3的倍数，不是则在末尾补一个颜色
		if (size % 3 != 0) {
			hasAlpha = true;
		}

		// 判断数组的长度
		int len = size / 3;
		if (hasAlpha) {
			len++;
		}

		// 生成颜色数组
		int[] color = new int[len];
		int alpha = 0xFF000000;
		int red;
		int green;
		int blue;

		// 给颜色赋值
		if (hasAlpha) {

			for (int i = 0; i < color.length - 1; i++) {
				// 由于byte是有符号的，在转换成int时，如果字节的最高位为1，那么转换成int时其高24位都会置1
				// 为了避免这种现象，那么需要将高24位清0
				// 下面是对red、green、blue这3种颜色的处理方式

				// 向左移动16位，即只保留次低8位的有效信息
				// 然后跟红色的掩码0x00ff0000相与
				red = (data[i * 3] << 16) & 0x00ff0000;

				// 向左移动8位，即只保留中间8位的有效信息
				// 然后跟绿色的掩码0x0000ff00相与
				green = (data[i * 3 + 1] << 8) & 0x0000ff00;

				// 将最高8位全部清零，即只保留低8位的有效信息
				// 然后跟蓝色的掩码0x000000ff相与
				blue = data[i * 3 + 2] & 0x000000ff;

				// 将alpha、red、green、blue这四种颜色组合成一个int类型的颜色值
				// 对应实际的32位的AARRGGBB格式（8位的透明度+8位红色+8位绿色+8位蓝色），刚好是个int类型
				color[i] = alpha | red | green | blue;
			}

			color[color.length - 1] = 0xFF000000;
		} else {
			// size是3的倍数，直接进行颜色的拼接即可
			for (int i = 0; i < color.length; i++) {
				// 下面是对red、green、blue这3种颜色的处理方式

				// 向左移动16位，即只保留次低8位的有效信息
				// 然后跟红色的掩码0x00ff0000相与
				red = (data[i * 3] << 16) & 0x00ff0000;

				// 向左移动8位，即只保留中间8位的有效信息
				// 然后跟绿色的掩码0x0000ff00相与
				green = (data[i * 3 + 1] << 8) & 0x0000ff00;

				// 将最高8位全部清零，即只保留低8位的有效信息
				// 然后跟蓝色的掩码0x000000ff相与
				blue = data[i * 3 + 2] & 0x000000ff;

				// 将alpha、red、green、blue这四种颜色组合成一个int类型的颜色值
				// 对应实际的32位的AARRGGBB格式（8位的透明度+8位红色+8位绿色+8位蓝色），刚好是个int类型
				color[i] = alpha | red | green | blue;
			}
		}

		return color;
	}

	// 关闭设备
	public void closeDevice() {
		// Unregisters the receiver registered by the constructor, so a second call throws
		// IllegalArgumentException. Then closes the connection if one exists.
		MainActivityContext.unregisterReceiver(mUsbReceiver);

		if (myDeviceConnection != null)
			myDeviceConnection.close();
	}

	/**
	 * Handles the answer to requestPermission from openDevice. On a grant it opens and claims with
	 * the myUsbDevice and myInterface fields stored by openDevice; the device in the intent is
	 * only tested for null and logged. Any exception from opening, such as a null connection, is
	 * logged. It then calls demoBeepOn, which beeps only if the claim succeeded.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice myUsbD = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent
							.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
									false)) {
						if (myUsbD != null) {
							UsbDeviceConnection conn = null;
							// try open
							try {
								conn = myUsbManager.openDevice(myUsbDevice);
								if (conn.claimInterface(myInterface, true)) {
									myDeviceConnection = conn;
								} else {
									conn.close();
								}
							} catch (Exception e) {
								Log.e("OPEN", "打开设备出现错误", e);
							}
							demoBeepOn();

							Log.d(TAG, "permission request get" + myUsbD);
						}
					} else {
						Log.d(TAG, "permission denied for device " + myUsbD);
					}
				}
			}
		}
	};



	//日志调试
	public native  int hdPrintf( String para);
	//对图片数据解密
	public native byte[] HdosIdUnpack(byte[] pPublicKey,String pConfigPath);
	//金融获取佩信息
	public native JniReturnData getICCardInfo(JniReturnData objObj, int cardType);
	//金融交易详情数据
	public native JniReturnData getTxDetail(JniReturnData objObj, int cardType);
	//生成随机数后的获取的参数
	public native JniReturnData genARQC(JniReturnData objObj, int cardType);
	//对接口进行封装
	public JniReturnData paymentInterface(int cardType){
		// Chains two native calls and returns a new JniReturnData. Its result is -1 if
		// getICCardInfo reports a negative result, -2 if genARQC does, otherwise 0 with four
		// fields filled. pcICInfo is read as tagged values: a letter, three decimal digits giving
		// the length, then the value.
		JniReturnData temp1 = new JniReturnData();
		JniReturnData   nd = new JniReturnData();
		temp1.result=0;
		//先获取IC卡信息
		nd = getICCardInfo(nd,cardType);
		//解析数据
		if(nd.result<0){
			temp1.result=-1;
			return temp1;
		}
		int startIndex=0;
		int valueSize=0;
		// Example: "E005ABCDE" at position 0 gives valueSize 0*100 + 0*10 + 5 = 5 and the value
		// "ABCDE". indexOf takes the first occurrence of the letter anywhere in the string.
		startIndex = nd.pcICInfo.indexOf("E");
		valueSize = (nd.pcICInfo.charAt(startIndex+1)-0x30)*100+(nd.pcICInfo.charAt(startIndex+2)-0x30)*10+nd.pcICInfo.charAt(startIndex+3)-0x30;
		temp1.secondTrackinformation=nd.pcICInfo.substring(startIndex+4,startIndex+4+valueSize);	

		startIndex = nd.pcICInfo.indexOf("I");
		valueSize = (nd.pcICInfo.charAt(startIndex+1)-0x30)*100+(nd.pcICInfo.charAt(startIndex+2)-0x30)*10+nd.pcICInfo.charAt(startIndex+3)-0x30;
		temp1.effectiveDate=nd.pcICInfo.substring(startIndex+4,startIndex+4+valueSize);

		startIndex = nd.pcICInfo.indexOf("J");
		valueSize = (nd.pcICInfo.charAt(startIndex+1)-0x30)*100+(nd.pcICInfo.charAt(startIndex+2)-0x30)*10+nd.pcICInfo.charAt(startIndex+3)-0x30;
		temp1.ICCardNumber=nd.pcICInfo.substring(startIndex+4,startIndex+4+valueSize);
		//产生随机数
		nd = genARQC(nd,cardType);
		// genARQC receives nd, the object getICCardInfo returned. Only pchD55 is copied from its
		// result.
		if(nd.result<0){
			temp1.result=-2;
			return temp1;
		}
		temp1.pchD55=nd.pchD55;
		return temp1;
	}
}
