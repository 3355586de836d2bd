/*
 * Turns a packet call's PacketData into the byte frame written to the link. It builds a flag word
 * and picks a token and an encryption mode from encodeType. It then serializes and encrypts the
 * payload and writes a header, the token, an optional GCM tag and the payload. It returns null
 * when the request is not packet data, the packet is missing, encryption yields nothing, or any
 * exception is thrown while building. The header has an extra tag-length byte only from protocol 4
 * on.
 */
package com.mi.drariro.sdk.channel;

import android.text.TextUtils;

import com.google.protobuf.GeneratedMessageLite;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.IRequestDataConverter;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.support.EncryptUtils;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.protocol.PortConfig;
import com.mi.drariro.sdk.utils.DrariRoApp;
import com.mi.drariro.sdk.utils.DrariRoConvertUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * 封包、加密
 * 将Request中的PacketData数据进行加密处理
 */
public class PacketEncoder implements IRequestDataConverter {

	@Override
	public byte[] convert(LinkCall call) {
		RealLinkCall realLinkCall = (RealLinkCall) call;
		IRequestData requestData = call.request().getRequestData();
		if (!(requestData instanceof PacketRequestData)) {
			return null;
		}

		PacketRequestData packetRequestData = (PacketRequestData) requestData;
		ChannelLinkClient backup = (ChannelLinkClient) realLinkCall.client();
		RequestConfig clientInfo = call instanceof PacketLinkCall ?
				((PacketLinkCall) call).clientInfo : backup.getRequestConfig();

		if (packetRequestData == null || backup == null) {
			return null;
		}

		PacketData packetData = packetRequestData.packetData;
		if (packetData == null) {
			return null;
		}

		int id = backup.getOptions().getId();

		byte[] encryptedData = null;
		byte[] gcmKeyBytes = null;
		ByteBuffer byteBuffer = null;

		final byte protocol = DrariRoApp.getDrariRoProtocolVersion();
		final byte encodeType = packetRequestData.encodeType;
		// The flag starts at zero and gains 0x100 for plain requests, 0x10 when no response is
		// needed, and 0x1000 with global push. For example, a plain request that needs no response
		// gets 0x110.
		int flag = DrariRoConvertUtils.bytes2Int(new byte[]{0, 0, 0, 0});

		if (packetRequestData.plain) {
			flag = flag | 0x100;
		}

		if (!packetData.isNeedResponse()) {
			flag = flag | 0x10;
		}

		DrariRoOptions options = backup.getOptions();

		if (options.isGlobalPushEnable()) {
			flag = flag | 0x1000;
		}

		byte[] miChatSessionId = null;

		String uidStr = clientInfo.getUserId();
		long uid = 0;

		// uid stays 0 when the user id is empty or not numeric; a parse failure is only logged,
		// and encoding goes on.
		try {
			if (!TextUtils.isEmpty(uidStr)) {
				uid = Long.parseLong(uidStr);
			}
		} catch (Exception e) {
			DrariRoLog.get(id).e("DrariRoParser", "cast user id error:%s", e.toString());
		}

		try {
			String token = null;
			boolean isNeedClientInfo = packetData.isNeedClientInfo();
			// encodeType 2, 8 and 10 send the B2 token only when client info is needed, 3, 7 and 9
			// send the service token, 5 sends a fixed string, and all others send none. A null or
			// empty token sends no token bytes.
			switch (encodeType) {
				case 2:
				case 8:
				case 10:
					if (isNeedClientInfo) {
						token = clientInfo.getB2Token();
					}
					break;
				case 3:
				case 7:
				case 9:
					token = clientInfo.getServiceToken();
					break;
				case 5:
					token = "bsJ0RccDL4JvKAR660A6wzHXxRKRXWPBMowLR4m7mWg=";
					break;
			}

			if (token != null && token.length() > 0) {
				miChatSessionId = token.getBytes(StandardCharsets.UTF_8);
			}


			DrariRoLog.get(id).d("DrariRoParser", "current cmd:%s,secretType:%s," +
							"encodeType:%d,isNeedClientInfo:%b, token:%s", packetData.getCommand(),
					clientInfo.getType(), encodeType, packetData.isNeedClientInfo(), token == null ? null : "***");

			byte encryptType = 0; // 0为不加密 1为CBC加密 2为GCM加密 3为安全通道加密

			if (!packetRequestData.plain) {
				GeneratedMessageLite encryptObj = LogFileUtils.buildRequest(backup, packetData, encodeType, clientInfo, uidStr);

				// encodeType 2, 5, 8 and 10 use GCM (2) from protocol 4 on and CBC (1) below it.
				// Type 3 uses CBC, and 9 uses mode 3, which goes through rsaEncrypt. Any other
				// type keeps 0, and its serialized bytes are sent as they are.
				switch (encodeType) {
					case 2:
					case 5:
					case 8:
					case 10:
						encryptType = protocol >= 4 ? (byte) 2 : (byte) 1;
						break;
					case 3:
						encryptType = 1;
						break;
					case 9:
						encryptType = 3;
						break;
					default:
						break;
				}

				byte[] tmpEncrypt = null; // 加密之前
				// When no key is returned, no encryption is applied at all, whatever encryptType
				// says.
				final String encryptAesKey = LogFileUtils.getEncryptKey(backup, encodeType, clientInfo);
				tmpEncrypt = encryptObj.toByteArray();

				if (encryptAesKey != null) {
					if (encryptType == 2) {
						final byte[] key = encryptAesKey.getBytes(StandardCharsets.UTF_8);
						try {
							if (tmpEncrypt != null && tmpEncrypt.length != 0) {
								if (key != null && key.length != 0) {
									Cipher secretKey = EncryptUtils.makeAesCipher(id, key, "AES/GCM/NoPadding", true);
									if (secretKey != null) {
										encryptedData = secretKey.doFinal(tmpEncrypt);
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
							encryptedData = null;
						}

						// GCM输出末尾16字节为认证tag，单独写入包头
						if (encryptedData != null && encryptedData.length - 16 > 0) {
							// For example, 100 bytes of cipher output give an 84-byte payload and
							// a 16-byte tag. Output of 16 bytes or fewer sets the payload to null,
							// and the call returns null.
							int tagLenght = encryptedData.length - 16;
							gcmKeyBytes = Arrays.copyOfRange(encryptedData, tagLenght, encryptedData.length);
							tmpEncrypt = Arrays.copyOfRange(encryptedData, 0, tagLenght);
						} else {
							tmpEncrypt = null;
						}
					} else {
						final byte[] keyBytes;
						if (encryptType == 1) {
							keyBytes = encryptAesKey.getBytes(StandardCharsets.UTF_8);

							try {
								if (tmpEncrypt != null && tmpEncrypt.length != 0 && keyBytes != null && keyBytes.length != 0) {
									Cipher secretKeyCBC = EncryptUtils.makeAesCipher(id, keyBytes, "AES/CBC/PKCS5Padding", true);
									tmpEncrypt = secretKeyCBC != null ? secretKeyCBC.doFinal(tmpEncrypt) : null;
								} else {
									tmpEncrypt = null;
								}
							} catch (Throwable e) {
								e.printStackTrace();
								tmpEncrypt = null;
							}
						} else if (encryptType == 3) {
							tmpEncrypt = EncryptUtils.rsaEncrypt(id, tmpEncrypt, encryptAesKey);
						}
					}
				}

				// Null here covers a cipher that could not be created, a failed doFinal, empty
				// input and an empty key.
				if (tmpEncrypt == null) {
					DrariRoLog.get(id).e("DrariRoParser", "toByte encrypt error: encrypt packet is null.");
					return null;
				}

				encryptedData = tmpEncrypt;
			} else {
				// Plain requests skip buildRequest and encryption; their payload is the fixed
				// plain content string.
				encryptedData = LogFileUtils.getPlainContent().getBytes(StandardCharsets.UTF_8);
			}

			short sda = (short) (miChatSessionId == null ? 0 : miChatSessionId.length);
			int gcmKeyLength = gcmKeyBytes == null ? 0 : gcmKeyBytes.length;

			int length;

			// The fixed fields after the marker take 32 bytes: length 4, protocol 1, encodeType 1,
			// flag 4, appId 4, uid 8, token length 2, zero 4 and seq 4. That leaves 4 bytes of the
			// 36 for HEADER_MARKER. Protocol 4 adds one byte for the tag length plus the tag
			// itself. For example, a 10-byte token with an 84-byte payload and a 16-byte tag gives
			// 37+10+84+16 = 147.
			if (protocol < 4) {
				length = 36 + sda + encryptedData.length;
			} else {
				length = 37 + sda + encryptedData.length + gcmKeyLength;
			}

			byteBuffer = ByteBuffer.allocate(length);
			byteBuffer.put(PortConfig.HEADER_MARKER);

			// 包长度、协议版本
			byteBuffer.putInt(length);
			byteBuffer.put(protocol);

			byteBuffer.put(encodeType);
			byteBuffer.putInt(flag);
			// 应用ID
			byteBuffer.putInt(options.getAppId());
			byteBuffer.putLong(uid);
			// The token length as a short; 0 when there is no token, in which case no token bytes
			// follow.
			byteBuffer.putShort(sda);

			if (sda > 0) {
				byteBuffer.put(miChatSessionId);
			}

			byteBuffer.putInt(0);
			int seqId = packetData.getSeqId();
			byteBuffer.putInt(seqId);

			if (protocol >= 4) {
				// The tag length fits in one byte; it is 0 when GCM was not used, and no tag bytes
				// follow.
				byteBuffer.put((byte) gcmKeyLength);

				if (gcmKeyBytes != null) {
					byteBuffer.put(gcmKeyBytes);
				}
			}

			byteBuffer.put(encryptedData);
			((Buffer) byteBuffer).flip();

			// The backing array was allocated at exactly length bytes, so the whole array is the
			// frame.
			byte[] retData = byteBuffer.array();

			((Buffer) byteBuffer).clear();
			byteBuffer = null;

			return retData;
		} catch (Exception e) {
			// Any exception while building, such as the buffer overflowing, ends in null after it
			// is logged.
			DrariRoLog.get(id).e("DrariRoParser", "toByte error:%s", e.toString());
		} finally {
			if (byteBuffer != null) {
				try {
					((Buffer) byteBuffer).clear();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
}
